/*
 * Declares the commands of a CANopen master driver. It covers setup and teardown, slave and PDO
 * registration, and heartbeat lookups. It also covers SYNC-driven PDO collection, SDO reads and
 * writes, NMT state commands, listeners and timeouts. Every method carries the @Command
 * annotation.
 */
package org.galvirio.ccs.drivers.canopenjni;

import java.time.Instant;
import java.util.Set;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;

public interface CanOpenInterface {

    @Command
    void init(int master, String baud, String busName, int nodeId) throws DriverException;

    @Command
    int getNodeId();

    @Command
    void addReceivedPDO(int cobId) throws DriverException;

    @Command
    void clearReceivedPDOs() throws DriverException;

    /**
     * In SocketCanOpen both come from heartbeat frames: null and -1 when no heartbeat from that
     * node was seen.
     */
    @Command
    Instant getLastBeat(final int id);

    @Command
    int getLastState(final int id);

    @Command
    Set<Integer> getRegisteredPDOs();

    @Command
    void addSlave(final int slave);

    @Command
    void addSlaves(final int[] slaves);

    /**
     * In SocketCanOpen this returns the PDO values received after a SYNC for the COB-IDs
     * registered through addReceivedPDO.
     */
    @Command
    PDOData sync() throws DriverException, DriverTimeoutException, ConcurrentCallException;

    @Command
    int scan() throws DriverException;

    @Command
    String info(int nodeId) throws DriverException;

    /**
     * SocketCanOpen supports expedited transfers only: writes of 1 to 4 bytes, and reads returning
     * a 32-bit value.
     */
    @Command
    void wsdo(int nodeId, int index, int subIndex, int size, long value) throws DriverException, DriverTimeoutException, ConcurrentCallException;

    @Command
    long rsdo(int nodeId, int index, int subIndex) throws DriverException, DriverTimeoutException, ConcurrentCallException;

    @Command
    void quit() throws DriverException;

    @Command
    boolean isReady() throws DriverException;

    @Command
    void setEmergencyMessageListener(EmergencyMessageListener emergencyMessageListener) throws DriverException;

    @Command
    void setBootMessageListener(BootMessageListener bootMessageListener) throws DriverException;

    @Command
    void setSdoTimeout(long timeout) throws DriverException;

    @Command
    void setPdoTimeout(long timeout) throws DriverException;

    @Command
    void setNMTStateOperational(int nodeId) throws DriverException;

    @Command
    void setNMTStatePreOperational(int nodeId) throws DriverException;

    @Command
    void setNMTStateStop(int nodeId) throws DriverException;

    /**
     * @deprecated use {@link #sendNMTResetNode(int) }  instead.
     */
    @Command
    @Deprecated
    void resetNode(int nodeId) throws DriverException;

    @Command
    void sendNMTResetNode(int nodeId) throws DriverException;

    @Command
    void sendNMTResetComm(int nodeId) throws DriverException;

}
