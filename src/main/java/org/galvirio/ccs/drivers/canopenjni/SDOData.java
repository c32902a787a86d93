/*
 * Adds a long data value to ReturnData and appends it to the string form.
 */
package org.galvirio.ccs.drivers.canopenjni;

public class SDOData extends ReturnData {
    long data;

    @Override
    public String toString() {
        return super.toString() + "  sdo data " + data;
    }
}
