/*
 * Stand-in for the maker's driver framework (org.galvirio.ccs.drivers.commons), which no registry
 * serves: the base exception of the drivers.
 */
package org.galvirio.ccs.drivers.commons;

public class DriverException extends Exception {

    private static final long serialVersionUID = 1L;

    public DriverException(String message) {
        super(message);
    }

    public DriverException(Throwable cause) {
        super(cause);
    }

    public DriverException(String message, Throwable cause) {
        super(message, cause);
    }
}
