/*
 * Stand-in for the maker's driver framework (org.galvirio.ccs.drivers.commons), which no registry
 * serves: a driver call that got no answer in time.
 */
package org.galvirio.ccs.drivers.commons;

public class DriverTimeoutException extends DriverException {

    private static final long serialVersionUID = 1L;

    public DriverTimeoutException(String message) {
        super(message);
    }
}
