/*
 * Remote API through which a client drives a CANopen driver in another process: bus setup with
 * init, selection of received PDOs and sync, per-node calls, and registration of listeners. Every
 * method declares DriverException for driver failures and RemoteException for transport failures,
 * so callers must handle both.
 */
package org.galvirio.ccs.drivers.canopenjni.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.galvirio.ccs.drivers.canopenjni.PDOData;
import org.galvirio.ccs.drivers.commons.DriverException;

public interface CanOpenRemoteInterface extends Remote {

    /**
     * Unlike the parameterless init overload, this one supplies the master, baud, device name and
     * node id.
     */
    public void init(int master, String baud, String devName, int nodeID) throws DriverException, RemoteException;

    public void addReceivedPDO(int cobId) throws DriverException, RemoteException;

    public void clearReceivedPDOs() throws DriverException, RemoteException;

    /**
     * PDOData crosses the wire as a return value, so RMI must be able to serialize it.
     */
    public PDOData sync() throws DriverException, RemoteException;

    public int scan() throws DriverException, RemoteException;

    public String info(int nodeID) throws DriverException, RemoteException;

    public void wsdo(int nodeId, int index, int subindex, int size, long data) throws DriverException, RemoteException;

    public long rsdo(int nodeId, int index, int subindex) throws DriverException, RemoteException;

    public void ssta(int nodeID) throws DriverException, RemoteException;

    public void ssto(int nodeID) throws DriverException, RemoteException;

    public void reset(int nodeID) throws DriverException, RemoteException;

    public void quit() throws DriverException, RemoteException;

    public void init() throws DriverException, RemoteException;
    
    public void start() throws DriverException, RemoteException;

    public void stop() throws DriverException, RemoteException;
    
    public boolean isReady() throws DriverException, RemoteException;
    
    /**
     * The listener is a Remote stub, so the driver calls back into the process that exported it,
     * not into a copy.
     */
    public void setEmergencyMessageListener(EmergencyMessageRemoteListener eml) throws DriverException, RemoteException;

    public void setBootMessageListener(BootMessageRemoteListener bml) throws DriverException, RemoteException;
    
    public void setSdoTimeout(long timeout) throws DriverException, RemoteException;    
    
    public void setNMTStateOperational(int nodeId) throws DriverException, RemoteException;
}
