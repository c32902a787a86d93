/*
 * Callback receiving a node's emergency error code and error register.
 */
package org.galvirio.ccs.drivers.canopenjni;

public interface EmergencyMessageListener {

    void onEmergencyMessage(int nodeId, int errorCode, int errorRegister);
}
