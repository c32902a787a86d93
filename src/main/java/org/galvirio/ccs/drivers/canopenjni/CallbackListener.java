/*
 * Package-private hook with a single no-argument callback.
 */
package org.galvirio.ccs.drivers.canopenjni;

interface CallbackListener {
    void callback();
}
