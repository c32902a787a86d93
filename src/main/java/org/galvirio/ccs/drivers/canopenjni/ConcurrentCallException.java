/*
 * Driver error type for calls that clash with another call in progress.
 */
package org.galvirio.ccs.drivers.canopenjni;

import org.galvirio.ccs.drivers.commons.DriverException;

public class ConcurrentCallException extends DriverException {

    private static final long serialVersionUID = 1L;

    public ConcurrentCallException(String message) {
        super(message);
    }
    
}
