/*
 * Bridges RMI emergency callbacks to a local EmergencyMessageListener. The UnicastRemoteObject
 * constructor exports this object, and each remote call passes node id, error code and error
 * register unchanged to the wrapped listener.
 */
package org.galvirio.ccs.drivers.canopenjni.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.galvirio.ccs.drivers.canopenjni.EmergencyMessageListener;

class EmergencyMessageRemoteListenerImpl extends UnicastRemoteObject implements EmergencyMessageRemoteListener {
    private static final long serialVersionUID = 7654811145868454348L;
    
    private EmergencyMessageListener delegate;

    EmergencyMessageRemoteListenerImpl() throws RemoteException {
        super();
    }

    EmergencyMessageRemoteListenerImpl(EmergencyMessageListener eml) throws RemoteException {
        this();
        this.delegate = eml;
    }
    
    @Override
    public void onEmergencyMessage(int nodeid, int errCode, int errReg) throws RemoteException {
        // This needs the one-argument constructor, because the no-argument one leaves delegate
        // null.
        delegate.onEmergencyMessage(nodeid, errCode, errReg);
    }
}
