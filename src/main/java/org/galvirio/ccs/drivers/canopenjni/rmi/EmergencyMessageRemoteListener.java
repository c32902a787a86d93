/*
 * RMI callback that carries the node id, error code and error register of an emergency message.
 */
package org.galvirio.ccs.drivers.canopenjni.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface EmergencyMessageRemoteListener extends Remote {
    public void onEmergencyMessage(int nodeid, int errCode, int errReg) throws RemoteException;
}
