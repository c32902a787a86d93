/*
 * Bridges RMI boot callbacks to a local BootMessageListener. The UnicastRemoteObject constructor
 * exports this object, and remote calls are passed unchanged to the wrapped listener.
 */
package org.galvirio.ccs.drivers.canopenjni.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.galvirio.ccs.drivers.canopenjni.BootMessageListener;

class BootMessageRemoteListenerImpl extends UnicastRemoteObject implements BootMessageRemoteListener {
    private static final long serialVersionUID = 7654811145868454348L;
    
    private BootMessageListener delegate;

    BootMessageRemoteListenerImpl() throws RemoteException {
        super();
    }

    BootMessageRemoteListenerImpl(BootMessageListener bml) throws RemoteException {
        this();
        this.delegate = bml;
    }
    
    @Override
    public void onBootMessage(int nodeid) throws RemoteException {
        // This only works if the object was built with the one-argument constructor, because the
        // no-argument one leaves delegate null.
        delegate.onBootMessage(nodeid);
    }
}
