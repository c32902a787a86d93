/*
 * Serializable result of a CANopen exchange: set flag, node id, error and abort codes, and free
 * text, all printed by toString.
 */
package org.galvirio.ccs.drivers.canopenjni;

import java.io.Serializable;

class ReturnData implements Serializable {
    private static final long serialVersionUID = 5747387522026129539L;
    boolean set = false;
    int nodeId;
    int errCode;
    int abortCode;
    String otherData = "";
    @Override
    public String toString() {
        return "nodeId : " + nodeId +", errCode : " + errCode + ", abortCode : " + abortCode + " / " + otherData;
    }
}
