/*
 * Routes what a CanOpenInterface delivers to per-node CanopenSlave objects. The constructor
 * installs boot and emergency listeners that look the node ID up in a shared map and drop messages
 * for nodes with no slave. sync registers every slave's PDO COB-IDs, runs one SYNC and hands each
 * received value to the slave that owns it. Slaves enter the map by being constructed against this
 * master.
 */
package org.galvirio.ccs.drivers.canopenjni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Hands the boot messages, emergency messages and PDOs that a driver receives to the slaves
 * registered for them.
 */
public class CanopenMaster {

    private final CanOpenInterface coi;
    private final Map<Integer, CanopenSlave> slaves = new ConcurrentHashMap<>();

    public CanopenMaster(CanOpenInterface coi) throws DriverException {
        this.coi = coi;
        coi.setBootMessageListener(nodeId -> {
            CanopenSlave slave = slaves.get(nodeId);
            if (slave != null) {
                slave.onBootup();
            }
        });
        coi.setEmergencyMessageListener((nodeId, errCode, errReg) -> {
            CanopenSlave slave = slaves.get(nodeId);
            if (slave != null) {
                slave.onEmergencyMessage(errCode, errReg);
            }
        });
    }

    void addSlave(CanopenSlave slave) {
        // A second slave with the same node ID replaces the first.
        slaves.put(slave.nodeId, slave);
    }

    /**
     * Registers the slaves' PDOs with the driver, sends one SYNC and hands each PDO value received
     * to the slave that owns it.
     */
    public PDOData sync() throws DriverException {
        // Registration runs on every call, so slaves added since the previous sync are covered
        // too.
        for (CanopenSlave slave : slaves.values()) {
            for (int cobId : slave.getCobIds()) {
                coi.addReceivedPDO(cobId);
            }
        }
        PDOData data = coi.sync();
        for (CanopenSlave slave : slaves.values()) {
            for (int cobId : slave.getCobIds()) {
                Long value = data.pdos.get(cobId);
                if (value != null) {
                    slave.updateWithPDO(cobId, value);
                }
            }
        }
        return data;
    }
}
