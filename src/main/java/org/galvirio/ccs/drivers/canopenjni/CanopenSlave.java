/*
 * Base for per-device handlers: constructing one registers it with the master under its node ID,
 * and the master's listeners and sync then call its hooks, which do nothing unless overridden.
 */
package org.galvirio.ccs.drivers.canopenjni;

/**
 * One device as the master sees it: the PDOs it owns, and what to do with them and with its boot
 * and emergency messages.
 */
public abstract class CanopenSlave {

    protected final int nodeId;

    public CanopenSlave(CanopenMaster master, int nodeId) {
        this.nodeId = nodeId;
        master.addSlave(this);
    }

    /**
     * COB-IDs of the PDOs this device sends.
     */
    public abstract int[] getCobIds();

    protected void updateWithPDO(int cobId, long value) {
    }

    public void onEmergencyMessage(int errCode, int errReg) {
    }

    public void onBootup() {
    }
}
