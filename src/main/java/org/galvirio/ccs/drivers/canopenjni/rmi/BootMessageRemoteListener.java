/*
 * RMI callback that carries the node id of a boot message.
 */
package org.galvirio.ccs.drivers.canopenjni.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface BootMessageRemoteListener extends Remote {
    public void onBootMessage(int nodeid) throws RemoteException;
}
