/*
 * Result of one SYNC: the common ReturnData fields plus PDO values sorted by COB-ID, where a
 * repeated COB-ID keeps the last value given.
 */
package org.galvirio.ccs.drivers.canopenjni;

import java.util.Map;
import java.util.TreeMap;

/**
 * Adds the PDO values received after one SYNC, by COB-ID, to the common return fields.
 */
public class PDOData extends ReturnData {
    final Map<Integer, Long> pdos = new TreeMap<>();

    void updatePDO(int cobId, long value) {
        pdos.put(cobId, value);
    }

    @Override
    public String toString() {
        return super.toString() + "  pdo data " + pdos;
    }
}
