/*
 * Checked driver exception for an aborted SDO transfer, keeping the node ID, index, subindex and
 * abort code in final package-private fields that only code in this package can read.
 */
package org.galvirio.ccs.drivers.canopenjni;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * An SDO transfer that the device aborted, with the object it concerned and the abort code.
 */
public class SDOException extends DriverException {

    private static final long serialVersionUID = 1L;

    final int nodeId;
    final int index;
    final int subindex;
    final int abortCode;

    public SDOException(String message, int nodeId, int index, int subindex, int abortCode) {
        super(message);
        this.nodeId = nodeId;
        this.index = index;
        this.subindex = subindex;
        this.abortCode = abortCode;
    }
}
