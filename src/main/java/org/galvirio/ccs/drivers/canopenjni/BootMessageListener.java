/*
 * Callback that receives the node id of a device reporting boot-up.
 */
package org.galvirio.ccs.drivers.canopenjni;

public interface BootMessageListener {

    void onBootMessage(int nodeId);
}
