package org.galvirio.ccs.drivers.canopenjni;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Class allowing communications with CAN buses.
 */
public class CanFestivalJNI implements CanOpenInterface {

    private static final Logger log = Logger.getLogger("org.galvirio.ccs.drivers.canopenjni");

    private interface CommandWithCallback<T extends ReturnData> {

        void call(CallbackListener cb, T rd);
    }

    private interface AbortCallbackCommand {

        void abortCallback();
    }

    /**
     * Time out for service data object (SDO). Default to 5000 ms.
     */
    private long sdoTimeout = 5000; //ms

    /**
     * Time out for process data object (PDO). Default to 500 ms to make sync
     * calls faster.
     */
    private long pdoTimeout = 500; //ms

    /**
     * Default implementation for boot message listener.
     */
    private BootMessageListener bml = (int nodeId) -> {
        System.out.println("boot : " + Integer.toHexString(nodeId));
    };

    /**
     * Default implementation for emergency message listener.
     */
    private EmergencyMessageListener eml = (int nodeid, int errCode, int errReg) -> {
        System.out.println("emergency message for node 0x" + Integer.toHexString(nodeid)
                + " :(errCode 0x" + Integer.toHexString(errCode)
                + " errReg 0x" + Integer.toHexString(errReg) + ")");
    };

    @Override
    public native void addReceivedPDO(int cobID);

    @Override
    public native void clearReceivedPDOs();

    @Override
    @Command
    public native void init(int busID, String board, String baudRate, int canMasterNodeID);

    /**
     * Set the listener on emergency message for the class.
     *
     * @param eml the listener on emergency message. The listener installed at
     * creation time prints emergency messages on the console.
     */
    @Override
    public void setEmergencyMessageListener(EmergencyMessageListener eml) {
        this.eml = eml;
    }

    /**
     * Forwards to whichever listener was installed last. Replacing the listener affects only later
     * messages.
     */
    private void onEmergencyMessage(int nodeid, int errCode, int errReg) {
        eml.onEmergencyMessage(nodeid, errCode, errReg);
    }

    /**
     * Set the listener on boot message for the class.
     *
     * @param bml the listener on boot message. The boot message listener
     * installed at creation time print boot messages on the console and nothing
     * else.
     */
    @Override
    public void setBootMessageListener(BootMessageListener bml) {
        this.bml = bml;
    }

    /**
     * Forwards to whichever listener was installed last.
     */
    private void onSlaveBootup(int nodeid) {
        bml.onBootMessage(nodeid);
    }

    /**
     * Send a SYNC message on the bus. The usual mechanism (blocking from an
     * asynchronous JNI method) is used, with a PDO-specific timeout. This
     * PDO-specific timeout can be set using {@link #setPdoTimeout(long)
     * } method (default 500ms). On timeout, the partial PDO data received so
     * far is returned with error code 0x99.
     *
     * @return the PDO data received.
     * @throws DriverException
     * @throws DriverTimeoutException
     * @throws ConcurrentCallException
     */
    @Override
    @Command
    public PDOData sync()
            throws DriverException, DriverTimeoutException, ConcurrentCallException {
        PDOData rd = new PDOData();
        long beginTime = System.currentTimeMillis();
        log.info("sync sent to CANbus");
        try {
            // The wrapper fills this same rd object, so after a timeout it still holds whatever
            // PDO data arrived before the wait gave up.
            rd = new SyncCommandWrapper<PDOData>(this::syncAsync, rd, () -> {
                // Runs only on timeout or interrupt, before the exception reaches the catch below.
                clearCallBack(0, 0);
            }, pdoTimeout).get();
            // A non-zero code other than a timeout becomes a DriverException whose message is the
            // numeric code in decimal.
            if (rd.errCode != 0) {
                throw new DriverException(String.valueOf(rd.errCode));
            }
        } catch (DriverTimeoutException ex) {
            log.info("sync timed out, returning partial PDO data", ex);
            // 0x99 marks a partial result. Callers must check errCode, because this path returns
            // normally instead of throwing.
            rd.errCode = 0x99;
        }
        long duration = System.currentTimeMillis() - beginTime;
        log.info("data returned from CANbus after sync - duration = " + duration);
        return rd;
    }

    /**
     * Asynchronous SYNC. Sends a SYNC message on the bus; the callback is
     * called by the native code once the PDO data has been set in the return
     * data.
     *
     * @param callback
     * @param returnData
     */
    private native void syncAsync(CallbackListener callback, PDOData returnData);

    @Override
    @Command
    public native int scan();

    /**
     * Read the identity information of a device: device type, vendor
     * identifier, product code, revision number and serial number. Refer to
     * CANopen specifications and the manufacturer specifications for more
     * information on these identifiers.
     *
     * @param nodeID the node identifier to get information about.
     * @return the information read from the CANbus: device type, vendor
     * identifier, product code, revision number and serial number.
     * @throws DriverException
     */
    @Override
    @Command
    @Deprecated
    public String info(int nodeID)
            throws DriverException {
        // Each identity field is compared with the one read just before it. An equal value is
        // taken as a stale reply and read once more, and the second read is never checked.
        long deviceType = rsdo(nodeID, 0x1000, 0);

        long vendorID = rsdo(nodeID, 0x1018, 1);
        if (vendorID == deviceType) {
            log.warning("error for vendor, has to read again for nodeID=0x" + Integer.toHexString(nodeID));
            vendorID = rsdo(nodeID, 0x1018, 1);
        }

        long productCode = rsdo(nodeID, 0x1018, 2);
        if (productCode == vendorID) {
            log.warning("error for productCode, has to read again for nodeID=0x" + Integer.toHexString(nodeID));
            productCode = rsdo(nodeID, 0x1018, 2);
        }

        long revNumber = rsdo(nodeID, 0x1018, 3);
        if (revNumber == productCode) {
            log.warning("error for revNumber, has to be read again for nodeID=0x" + Integer.toHexString(nodeID));
            revNumber = rsdo(nodeID, 0x1018, 3);
        }

        long serialNb = rsdo(nodeID, 0x1018, 4);
        if (serialNb == revNumber) {
            log.warning("error for serialNb, has to be read again for nodeID=0x" + Integer.toHexString(nodeID));
            serialNb = rsdo(nodeID, 0x1018, 4);
        }
        // Node id is written in decimal and every field after it in hex: node 16 gives "info,16,"
        // followed by five hex values.
        StringBuilder res = new StringBuilder("info," + nodeID);
        return res.append(",").append(Long.toHexString(deviceType))
                .append(",").append(Long.toHexString(vendorID))
                .append(",").append(Long.toHexString(productCode))
                .append(",").append(Long.toHexString(revNumber))
                .append(",").append(Long.toHexString(serialNb))
                .toString();
    }

    /**
     * Send a SDO to the device and wait for the result. The request is sent
     * asynchronously and the calling thread waits on a condition until the
     * callback signals that the return data is set, or the SDO timeout
     * expires.
     *
     * @param nodeId target identifier to send the SDO to
     * @param index object index for the SDO
     * @param subindex object sub-index for the SDO
     * @param size size of the data for the SDO
     * @param data the data to be transferred.
     * @throws org.galvirio.ccs.drivers.canopenjni.SDOException
     * @throws org.galvirio.ccs.drivers.commons.DriverTimeoutException
     * @throws org.galvirio.ccs.drivers.canopenjni.ConcurrentCallException
     */
    @Override
    @Command
    public synchronized void wsdo(int nodeId, int index, int subindex, int size, long data)
            throws DriverException, DriverTimeoutException, ConcurrentCallException {
        // The same object receives the callback's result. errCode and abortCode are checked after
        // get() returns.
        final ReturnData rd = new ReturnData();
        rd.nodeId = nodeId;
        rd.otherData = nodeId + ":" + index + "/" + subindex;
        new SyncCommandWrapper<ReturnData>((CallbackListener sdoCB, ReturnData r) -> {
            log.finest("> wsdo async 0x"
                    + nodeId
                    + " " + index
                    + " " + subindex);
            wsdoAsync(nodeId, index, subindex, size, data, sdoCB, r);
            log.finest("< wsdo async 0x"
                    + nodeId
                    + " " + index
                    + " " + subindex);
        }, rd, () -> {
            // Runs only on timeout or interrupt, so a node id mismatch is logged only in those
            // cases.
            if (nodeId != rd.nodeId) {
                log.error("nodeid discrepency call " + nodeId + " return " + rd.nodeId);
            }
            log.finest("> wsdo clear "
                    + nodeId
                    + " " + index
                    + " " + subindex
                    + " ret " + rd.nodeId
            );
            // 1 clears the SDO callback, as in rsdo; sync passes 0.
            clearCallBack(nodeId, 1);
        }, sdoTimeout).get();
        if (rd.errCode != 0) { // a non-zero error code means an error occured, raise an exception.
            throw new SDOException(rd.errCode, rd.abortCode);
        }

    }

    private native void wsdoAsync(int nodeId, int index, int subindex, int size, long data, CallbackListener callback, ReturnData returnData);

    /**
     * Read a SDO from the device and wait for the result. The request is sent
     * asynchronously and the calling thread waits on a condition until the
     * callback signals that the return data is set, or the SDO timeout
     * expires.
     *
     * @param nodeId target identifier to send the SDO to
     * @param index object index for the SDO
     * @param subindex object sub-index for the SDO
     * @return the returned data.
     * @throws org.galvirio.ccs.drivers.canopenjni.SDOException
     * @throws org.galvirio.ccs.drivers.commons.DriverTimeoutException
     * @throws org.galvirio.ccs.drivers.canopenjni.ConcurrentCallException
     */
    @Override
    @Command
    public synchronized long rsdo(int nodeId, int index, int subindex)
            throws DriverException, DriverTimeoutException, ConcurrentCallException {
        // otherData only tags the trace logs written by the wrapper.
        final SDOData ret = new SDOData();
        ret.otherData = nodeId + ":" + index + "/" + subindex;
        ret.nodeId = nodeId;
        new SyncCommandWrapper<>((CallbackListener sdoCB, ReturnData rd) -> {
            log.finest("> rsdo async "
                    + nodeId
                    + " " + index
                    + " " + subindex
            );
            rsdoAsync(nodeId, index, subindex, sdoCB, rd);
            log.finest("< rsdo async "
                    + nodeId
                    + " " + index
                    + " " + subindex
                    + " rd" + rd.toString()
            );
        }, ret, () -> {
            if (nodeId != ret.nodeId) {
                log.error("nodeid discrepency call " + nodeId + " return " + ret.nodeId);
            }
            log.finest("> rsdo clear "
                    + nodeId
                    + " " + index
                    + " " + subindex
                    + " ret " + ret.nodeId
                    + " " + ret.data
                    + " ret.errCode= " + ret.errCode + " ret.abortCode= " + ret.abortCode
            );
            // The native callback is dropped before the timeout exception is thrown.
            clearCallBack(nodeId, 1);
        }, sdoTimeout).get();
        if (ret.errCode != 0) { // a non-zero error code means an error occured, raise an exception.
            throw new SDOException(ret.errCode, ret.abortCode);
        }
        return ret.data;
    }

    private native void rsdoAsync(int nodeId, int index, int subindex, CallbackListener callback, ReturnData returnData);

    /**
     * Send busy state to the device, used by bootloader to tell the device the
     * code is busy loading to avoid any action during this time.
     *
     * @param nodeId target identifier
     */
    @Override
    public native void ssta(int nodeId);

    /**
     * Send stop state to the device, used by bootloader to tell the device the
     * code is not running and that the CANopen backbone shall not be started.
     *
     * @param nodeId target identifier
     */
    @Override
    public native void ssto(int nodeId);

    /**
     * Send reset to the device.
     *
     * @param nodeid
     */
    @Override
    public native void reset(int nodeid);

    @Override
    public native void quit();

    /**
     * A no-op. Setup happens in init(int, String, String, int).
     */
    @Override
    public void init() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isReady() {
        // Always true, whatever the bus state.
        return true;
    }

    @Override
    public void setSdoTimeout(long sdoTimeout) {
        // Value is in milliseconds. Each wait on the condition uses it in full.
        this.sdoTimeout = sdoTimeout;
    }

    @Override
    public void setPdoTimeout(long aPDOTimeout) {
        this.pdoTimeout = aPDOTimeout;
    }

    @Command
    public synchronized native void clearCallBack(int nodeId, int sdo_or_sync);

    @Override
    @Command
    public synchronized native void setNMTStateOperational(int nodeId);

    static {
        System.out.println("**** Loading the library ");
        // A missing library raises UnsatisfiedLinkError, which is an Error and not an Exception,
        // so it escapes this catch and class initialisation fails.
        try {
            System.loadLibrary("canopenJNI");
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("**** Done Loading the library ");
    }

    /**
     * Turns a native call that reports completion through a callback into a blocking call with a
     * timeout. One wrapper serves one call.
     */
    private class SyncCommandWrapper<T extends ReturnData> {

        private final CommandWithCallback<T> callable;
        private final AbortCallbackCommand abort;
        private final T rd;
        private final long to;

        SyncCommandWrapper(CommandWithCallback<T> cmd,
                T returnData,
                AbortCallbackCommand abortCommand,
                long timeout) {
            this.callable = cmd;
            this.rd = returnData;
            this.abort = abortCommand;
            this.to = timeout;
        }

        T get() throws DriverException {

            // The lock and condition are created per call, so a late callback from an earlier call
            // cannot wake this one.
            final Lock cblock = new ReentrantLock();
            final Condition cb = cblock.newCondition();

            CallbackListener sdoCB = new CallbackListener() {
                @Override
                public void callback() {
                    // Blocks until get() is inside await. Because of this the signal cannot be
                    // lost between the native call and the wait.
                    cblock.lock();
                    try {
                        log.finest(" canbus callback");
                        cb.signalAll();
                    } finally {
                        cblock.unlock();
                    }
                }
            };

            // Taken before the native call so that a callback firing immediately still waits until
            // await releases the lock.
            cblock.lock(); //acquire mandatory lock for condition to release/acquire during await
            try {
                // call the code that will return data (sync or sdo, both need this, but code is
                // specific to each (arguments).
                callable.call(sdoCB, rd);
                // make sure the return variable has been set by
                // callback function (possible to be set when call to
                // function above returns as the callback is called
                // before, but this is made for sdo & sync.
                while (!rd.set) {
                    // when await releases the mutex, the callback can acquire it, set the return object and callback signalAll.
                    // else, it blocks until it is called.
                    if (!cb.await(to, TimeUnit.MILLISECONDS)) {
                        // The native callback is cleared before the throw so it no longer refers
                        // to this rd.
                        abort.abortCallback();
                        throw new DriverTimeoutException("command timeout : no response received after " + to + " milliseconds");
                    }
                }
                log.finest("< sdo end wait " + rd.nodeId + " " + rd.otherData + "[" + rd.toString() + "]");

                return rd;

            } catch (InterruptedException ex) {
                // The callback is cleared here too. The InterruptedException is wrapped in a
                // DriverException.
                abort.abortCallback();
                throw new DriverException(ex);
            } finally {
                // Releasing here lets any pending callback finish after a return or a throw.
                cblock.unlock();
            }
        }
    }
}
