/*
 * Acts as a CANopen master over a raw SocketCAN socket. init binds the socket, starts a receive
 * thread, resets all nodes, announces itself and drives the expected slaves to Operational. The
 * receive thread records each heartbeat's time and state, calls the boot listener on state 0,
 * passes emergency frames to the emergency listener, and queues all other frames. sync, rsdo and
 * wsdo are synchronized: each empties the queue, sends one request and polls the queue for
 * matching replies within a timeout. The public SDO, SYNC and NMT methods require the positive
 * nodeId set by init; quit clears it.
 */
package org.galvirio.ccs.drivers.canopenjni;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.galvirio.ccs.drivers.canopenjni.CanSocket.CanFrame;
import org.galvirio.ccs.drivers.canopenjni.CanSocket.CanId;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.galvirio.ccs.utilities.logging.Logger;

public class SocketCanOpen implements CanOpenInterface {

    public static final Logger log = Logger.getLogger("org.galvirio.ccs.driver.canopenjni");

    /**
     * Timeouts in milliseconds: sdoTimeout bounds the wait for one SDO reply, pdoTimeout the
     * window for collecting PDOs after a SYNC.
     */
    private long sdoTimeout = 500;
    private long pdoTimeout = 500;
    /**
     * Node id of this master; -1 before init and after quit, and isReady accepts only positive
     * values.
     */
    int nodeId = -1;

    String devName;

    CanSocket socket;
    CanSocket.CanInterface canIf;

    /**
     * COB-IDs that rcvPDO waits for after each SYNC; changed only through addReceivedPDO and
     * clearReceivedPDOs.
     */
    Set<Integer> registeredPDOs = new HashSet<>();
    /**
     * Keyed by node id, written by the receive thread from heartbeat frames and read by caller
     * threads.
     */
    Map<Integer, Instant> lastBeat = new ConcurrentHashMap<>();
    Map<Integer, Integer> lastState = new ConcurrentHashMap<>();
    /**
     * Node ids initSlaves waits for; when empty, initSlaves resets and starts all nodes blindly
     * without checking their states.
     */
    Set<Integer> expectedSlaves = new HashSet<>();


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
    public void addSlave(int slave) {
        expectedSlaves.add(slave);
    }

    @Override
    public void addSlaves(int[] slaves) {
        // Duplicates collapse, since expectedSlaves is a set.
        IntStream.of(slaves).forEach(i -> expectedSlaves.add(i));
    }

    @Override
    public Instant getLastBeat(final int id) {
        return lastBeat.get(id);
    }

    @Override
    public int getLastState(final int id) {
        Integer l = lastState.get(id);
        // -1 means no heartbeat from that node has been received.
        return l == null ? -1 : l.intValue();
    }

    @Override
    public Set<Integer> getRegisteredPDOs() {
        // Read-only view, so later additions or a clear show through it.
        return Collections.unmodifiableSet(registeredPDOs);
    }

    @Override
    public void addReceivedPDO(int cobId) throws DriverException {
        registeredPDOs.add(cobId);
    }

    @Override
    public void clearReceivedPDOs() throws DriverException {
        registeredPDOs.clear();
    }

    @Override
    public int getNodeId() {
        return nodeId;
    }

    @Override
    public String info(int nodeID) throws DriverException {
        // Reads the device type (object 0x1000) and the four identity sub-entries of object 0x1018
        // by SDO; any failing read propagates. An identity value equal to the value read just
        // before it is read a second time, and that second result is kept. For nodeID 0x12 the
        // result is "info,18" followed by five comma-separated lowercase hex fields without
        // prefix.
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
        StringBuilder res = new StringBuilder("info," + nodeID);
        return res.append(",").append(Long.toHexString(deviceType))
                .append(",").append(Long.toHexString(vendorID))
                .append(",").append(Long.toHexString(productCode))
                .append(",").append(Long.toHexString(revNumber))
                .append(",").append(Long.toHexString(serialNb))
                .toString();
    }

    @Override
    public void init(int master, String baud, String busName, int nodeId) throws DriverException {
        // Only master 0 is rejected, and nothing is opened before this check.
        if (master == 0) {
            throw new DriverException("Slave mode not implemented");
        }
        log.info("canopenjni.SocketCanOpen 03-FEV-2023-10:40");

        // Bus names "0" and "1" become can0 and can1; any other name is used as the interface name
        // unchanged.
        if ("0".equals(busName))
            busName = "can0";
        else if ("1".equals(busName))
            busName = "can1";

        // nodeId must be positive: initSlaves sends NMT through checkState, which otherwise
        // throws, and init then quits and rethrows.
        this.nodeId = nodeId;
        devName = busName;

        try {
            socket = new CanSocket(CanSocket.Mode.RAW);
            canIf = new CanSocket.CanInterface(socket, devName);
            socket.bind(canIf);

            // The receive thread starts before the reset so the heartbeat frames that follow land
            // in lastState, which initSlaves polls.
            startReceive();

            sendNMTResetCommAll();

            // 200 ms pause after the reset before announcing this master; an interrupt ends it
            // early and is otherwise ignored.
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
            }

            sendBootup();
            initSlaves();
        } catch (IOException e) {
            quit();
            throw new DriverException("error during SocketCan init", e);
        } catch (DriverException e) {
            quit();
            throw e;
        }

    }

    /**
     * True only when every expected slave's last heartbeat state is 5, the CANopen Operational
     * state; true for an empty set. A node with no heartbeat yet counts as not operational.
     */
    private boolean allOperational() {
        for (int i : expectedSlaves) {
            if (lastState.get(i) == null || 5 != lastState.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes 1000 as a 2-byte value to object 0x1017, the producer heartbeat time in ms; a
     * DriverException is only logged.
     */
    private void activateHeartBeat(int device) {
        try {
            wsdo(device, 0x1017, 0, 2, 1000);
        } catch (DriverException e) {
            log.info("Could not activate heartbeat for device " + device + " wsdo failure");
        }
    }

    /**
     * Brings the nodes to Operational and returns normally even when some never get there; the
     * outcome is only logged.
     */
    private void initSlaves() throws DriverException {
        if (expectedSlaves.isEmpty()) {
            log.info("booting blindly the devices");
            // Blind path: reset communication on all nodes, wait 500 ms, then broadcast Start,
            // since target 0 in an NMT frame addresses every node.
            sendNMTResetCommAll();
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
            log.info("setting blindly the devices to operational");
            setNMTStateOperational(0);
            return;
        }
        //setting all booted slaves to operational
        log.info("devices init");
        // Broadcast Start, then poll the heartbeat states every 50 ms for up to 1300 ms.
        setNMTStateOperational(0);
        long ts = System.currentTimeMillis();
        long initTimeout = 1300;
        while (System.currentTimeMillis() < ts + initTimeout && !allOperational()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
        }
        if (allOperational()) {
            log.info("all devices operational");
        } else {
            // Recovery covers only slaves never heard from, each of which gets a Reset Node.
            // reboot holds those still unheard, booted those heard from but not yet at state 5,
            // ops those that reached it, and hbActive those whose heartbeat was already
            // configured.
            Set<Integer> reboot = new HashSet<>();
            Set<Integer> booted = new HashSet<>();
            Set<Integer> hbActive = new HashSet<>();
            Set<Integer> ops = new HashSet<>();
            for (int i : expectedSlaves) {
                if (lastState.get(i) == null) {
                    log.info(String.format("reboot device %02x", i));
                    reboot.add(i);
                    sendNMTResetNode(i);
                }
            }
            ts = System.currentTimeMillis();
            // Runs until both reboot and booted are empty or another 1300 ms have passed.
            while (System.currentTimeMillis() < ts + initTimeout && (!reboot.isEmpty() || !booted.isEmpty())) {
                try {
                    // A node moves from reboot to booted on its first heartbeat and is sent Start
                    // unless already at state 5; removal from reboot waits until after the loop so
                    // the set is not changed while iterated.
                    for (int i : reboot) {
                        if (lastState.get(i) != null) {
                            if (lastState.get(i) != 5) {
                                log.info(String.format("start device %02x", i));
                                setNMTStateOperational(i);
                            }
                            booted.add(i);
                        }
                    }
                    reboot.removeAll(booted);
                    for (int i : booted) {
                        // Nodes enter booted only once lastState holds a value, and entries are
                        // never removed, so this unboxing never meets null.
                        if (5 == lastState.get(i)) {
                            log.info(String.format("device %02x operational", i));
                            ops.add(i);
                        }
                    }
                    booted.removeAll(ops);
                    if (!reboot.isEmpty() || !booted.isEmpty()) {
                        Thread.sleep(100);
                    }
                    // after half the timeout, activate heartbeat on devices not yet operational
                    if (System.currentTimeMillis() > ts + initTimeout / 2) {
                        // From 650 ms into this phase (half of 1300), each booted node still not
                        // Operational gets its heartbeat enabled once; hbActive prevents repeats,
                        // and each attempt can block for up to sdoTimeout.
                        for (int i : booted) {
                            if (!hbActive.contains(i) && lastState.get(i) != 5) {
                                log.info(String.format("activate heartbeat device %02x", i));
                                activateHeartBeat(i);
                                hbActive.add(i);
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                }
            }

        }
    }

    @Override
    public boolean isReady() throws DriverException {
        // Only a positive nodeId counts, so after an init with nodeId 0 the driver is not ready.
        return nodeId > 0;
    }

    private void checkState() throws DriverException {
        if (!isReady()) {
            throw new DriverException("driver in invalid state, before init or after quit");
        }
    }

    @Override
    public void quit() throws DriverException {
        // Only clears the loop flag; the receive thread leaves its loop once its current recv
        // returns. nodeId is reset only when a socket was open.
        stopReceive();
        try {
            if (socket != null) {
                socket.close();
                socket = null;
                nodeId = -1;

            }
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    @Override
    public synchronized int scan() throws DriverException {
        // Reruns the slave start-up from init and always returns 0.
        initSlaves();
        return 0;
    }

    @Override
    public void setBootMessageListener(BootMessageListener bml) throws DriverException {
        this.bml = bml;
    }

    @Override
    public void setEmergencyMessageListener(EmergencyMessageListener eml) throws DriverException {
        this.eml = eml;
    }

    @Override
    public void setPdoTimeout(long timeout) throws DriverException {
        pdoTimeout = timeout;
    }

    @Override
    public void setSdoTimeout(long timeout) throws DriverException {
        sdoTimeout = timeout;
    }

    @Override
    public synchronized PDOData sync() throws DriverException {
        // sendSync empties the queue just before sending, so rcvPDO sees only frames queued after
        // the SYNC.
        checkState();
        sendSync();
        return rcvPDO();
    }

    @Override
    public synchronized long rsdo(int nodeId, int index, int subindex) throws DriverException, DriverTimeoutException, ConcurrentCallException {
        checkState();
        // Stale frames left in the queue would otherwise be taken for this request's reply.
        emptyQueue();
        byte[] respStart = sendRsdo(nodeId, index, subindex);
        // The reply comes on COB-ID 0x580 + nodeId and must start with the prefix sendRsdo
        // returned; null means no frame matched within sdoTimeout.
        CanFrame f = getNextFrame(0x580 + nodeId, respStart, sdoTimeout);
        if (f == null) {
            throw new DriverException("No RSDO ACK");
        }
        byte[] data = f.getData();
        // Bytes 4 to 7 hold the value little-endian: 34 12 00 00 gives 0x1234. Only four bytes are
        // read, so the result lies in 0 to 0xFFFFFFFF.
        long value = (((long) data[4]) & 0xffl)
                | ((((long) data[5]) & 0xffl) << 8)
                | ((((long) data[6]) & 0xffl) << 16)
                | ((((long) data[7]) & 0xffl) << 24);
        // Command byte 0x80 marks an SDO abort; the same four bytes then hold the abort code.
        if (data[0] == (byte) 0x80) {
            throw new SDOException("RSDO error code " + String.format("%08x", value), nodeId, index, subindex, (int) value);
        }
        return value;
    }

    @Override
    public synchronized void wsdo(int nodeId, int index, int subindex, int size, long data) throws DriverException, DriverTimeoutException, ConcurrentCallException {
        checkState();
        emptyQueue();
        // sendWsdo checks the size and returns the expected 0x60 acknowledgement prefix.
        byte[] respStart = sendWsdo(nodeId, index, subindex, size, data);
        CanFrame f = getNextFrame(0x580 + nodeId, respStart, sdoTimeout);
        if (f == null) {
            throw new DriverException("No WSDO ACK");
        }
        byte[] respData = f.getData();
        long value = (((long) respData[4]) & 0xffl)
                | ((((long) respData[5]) & 0xffl) << 8)
                | ((((long) respData[6]) & 0xffl) << 16)
                | ((((long) respData[7]) & 0xffl) << 24);
        // A normal acknowledgement returns nothing; only an abort reply becomes an exception.
        if (respData[0] == (byte) 0x80) {
            throw new SDOException("WSDO error code " + String.format("%08x", value), nodeId, index, subindex, (int) value);
        }
    }

    private void sendSync() throws DriverException {
        try {
            // SYNC is COB-ID 0x80 with no data.
            CanFrame syncFrame = new CanFrame(canIf, new CanId(0x80), new byte[0]);
            emptyQueue();
            socket.send(syncFrame);
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    private void sendBootup() throws DriverException {
        try {
            // Sent on the heartbeat COB-ID 0x700 + nodeId with state byte 0x05, the Operational
            // value that allOperational tests for.
            CanFrame bootFrame = new CanFrame(canIf, new CanId(0x700 + nodeId), new byte[]{0x05});
            socket.send(bootFrame);
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    private void sendNMT(byte command, byte target) throws DriverException {
        try {
            // NMT frames use COB-ID 0 with the command byte and the target node, cut to one byte;
            // target 0 addresses all nodes.
            CanFrame nmtFrame = new CanFrame(canIf, new CanId(0x000), new byte[]{command, target});
            socket.send(nmtFrame);
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    private void sendNMTResetCommAll() throws DriverException {
        // Reset Communication (0x82) broadcast to every node, sent without checkState.
        sendNMT((byte) 0x82, (byte) 0x00);
    }

    @Override
    public void setNMTStateOperational(int nodeId) throws DriverException {
        checkState();
        // NMT command bytes used here and below: 0x01 Start, 0x02 Stop, 0x80 Enter
        // Pre-Operational, 0x81 Reset Node, 0x82 Reset Communication.
        sendNMT((byte) 0x01, (byte) nodeId);
    }

    @Override
    public void setNMTStateStop(int nodeId) throws DriverException {
        checkState();
        sendNMT((byte) 0x02, (byte) nodeId);
    }

    @Override
    public void setNMTStatePreOperational(int nodeId) throws DriverException {
        checkState();
        sendNMT((byte) 0x80, (byte) nodeId);
    }

    @Override
    public void resetNode(int nodeId) throws DriverException {
        sendNMTResetNode(nodeId);
    }

    @Override
    public void sendNMTResetNode(int nodeId) throws DriverException {
        checkState();
        sendNMT((byte) 0x81, (byte) nodeId);
    }

    @Override
    public void sendNMTResetComm(int nodeId) throws DriverException {
        checkState();
        sendNMT((byte) 0x82, (byte) nodeId);
    }

    /**
     * Polls with a 10 µs wait until the queue yields nothing. An interrupt prints its trace and
     * draining starts again, so the method returns only after the queue came up empty.
     */
    private void emptyQueue() {
        while (true) {
            try {
                while (queue.poll(10, TimeUnit.MICROSECONDS) != null);
                break;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    private byte[] sendWsdo(int nodeId, int index, int subindex, int size, long data) throws DriverException {
        // Only expedited transfers of 1 to 4 bytes fit the single frame built below.
        if (size > 4) {
            throw new DriverException("Only expedited transfers are implemented, size " + size + " bytes unsopported");
        }
        if (size < 1) {
            throw new DriverException("bad size " + size + " bytes unsopported");
        }
        // Expedited download command byte: size 1 gives 0x2f, 2 gives 0x2b, 3 gives 0x27 and 4
        // gives 0x23, storing the unused byte count in bits 2 and 3.
        byte cmd = (byte) (0x2f - 4 * (size - 1));

        // Index goes little-endian into bytes 1 and 2 and subindex into byte 3; bytes 4 to 7 carry
        // the low 32 bits of data whatever size is.
        CanFrame wsdoFrame = new CanFrame(canIf, new CanId(0x600 + nodeId), new byte[]{
            cmd,
            (byte) (index & 0xff),
            (byte) ((index >> 8) & 0xff),
            (byte) subindex,
            (byte) (data & 0xff),
            (byte) ((data >> 8) & 0xff),
            (byte) ((data >> 16) & 0xff),
            (byte) ((data >> 24) & 0xff)
        });
        try {
            socket.send(wsdoFrame);
        } catch (IOException e) {
            throw new DriverException(e);
        }
        // Expected acknowledgement prefix: command 0x60 echoing index and subindex.
        return new byte[]{
            (byte) 0x60,
            (byte) (index & 0xff),
            (byte) ((index >> 8) & 0xff),
            (byte) subindex
        };
    }

    private byte[] sendRsdo(int nodeId, int index, int subindex) throws DriverException {
        // Command 0x40 is the upload (read) request; the four data bytes are sent as 0.
        CanFrame rsdoFrame = new CanFrame(canIf, new CanId(0x600 + nodeId), new byte[]{
            (byte) 0x40,
            (byte) (index & 0xff),
            (byte) ((index >> 8) & 0xff),
            (byte) subindex,
            0, 0, 0, 0
        });
        try {
            socket.send(rsdoFrame);
        } catch (IOException e) {
            throw new DriverException(e);
        }

        // 0xff acts as a wildcard command byte: getNextFrame skips the command check for it,
        // because the upload reply's command byte varies with the data size.
        return new byte[]{
            (byte) 0xff,
            (byte) (index & 0xff),
            (byte) ((index >> 8) & 0xff),
            (byte) subindex
        };
    }

    /**
     * Unbounded queue filled by the receive thread with every frame that is neither a heartbeat
     * nor an emergency; the SDO and PDO readers take from it.
     */
    LinkedBlockingQueue<CanFrame> queue = new LinkedBlockingQueue<>();

    /**
     * Volatile so the receive thread sees the stop request from quit.
     */
    volatile boolean loopReceive = true;

    private void runReceive() {
        while (loopReceive) {
            try {
                CanFrame f = socket.recv();
                if (f == null) {
                    continue;
                }
                // Splits the 11-bit COB-ID into a function code and a node id: 0x705 gives cob 14
                // and id 5 (heartbeat), 0x085 gives cob 1 and id 5 (emergency), and SYNC 0x080
                // gives id 0 and is queued.
                int cobid = f.getCanId().getCanId_SFF();
                int cob = cobid >> 7;
                int id = cobid & 0x7f;
                if (cob == 14) {
                    // heartbeat frame: record time and NMT state
                    lastBeat.put(id, Instant.now());
                    lastState.put(id, (int) f.getData()[0]);
                    // State byte 0 is a boot-up.
                    if (f.getData()[0] == 0) {
                        bml.onBootMessage(id);
                    }
                } else if (cob == 1 && id != 0) {
                    // Emergency: error code in bytes 0 and 1, little-endian, error register in byte 2.
                    byte[] d = f.getData();
                    eml.onEmergencyMessage(id, (d[0] & 0xff) | (d[1] & 0xff) << 8, d[2] & 0xff);
                } else {
                    // The queue is unbounded, so put does not block the receive thread.
                    queue.put(f);
                }
            } catch (IOException ex) {
                // After a receive error the thread waits 100 ms, then retries while loopReceive is
                // set.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex1) {
                }
            } catch (InterruptedException ex) {
            }
        }
    }

    private void startReceive() {
        loopReceive = true;
        // A new thread per start; it runs until stopReceive clears the flag.
        new Thread(() -> this.runReceive()).start();
    }

    private void stopReceive() {
        loopReceive = false;
    }

    /**
     * A single poll; an interrupt yields null, the same as a timeout.
     */
    private CanFrame getNextFrame(long timeout) {
        try {
            return queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {

        }
        return null;
    }

    /**
     * Drops frames with other ids until one matches or timeout ms pass. Each poll can itself wait
     * up to timeout, so the total wait can run past the window.
     */
    private CanFrame getNextFrame(int canid, long timeout) {
        long ts = System.currentTimeMillis();
        while (System.currentTimeMillis() < ts + timeout) {
            CanFrame f = getNextFrame(timeout);
            if (f == null) {
                continue;
            }
            if (f.getCanId().getCanId_SFF() == canid) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns the first frame on canid whose command byte equals dataStart[0], is an abort (0x80),
     * or is anything when dataStart[0] is 0xff, and whose bytes 1 to 3 equal the rest of
     * dataStart. A read reply 43 00 10 00 matches prefix ff 00 10 00. Frames that don't match are
     * taken off the queue and lost.
     */
    private CanFrame getNextFrame(int canid, byte[] dataStart, long timeout) {
        long ts = System.currentTimeMillis();
        while (System.currentTimeMillis() < ts + timeout) {
            CanFrame f = getNextFrame(timeout);
            if (f == null || f.getCanId().getCanId_SFF() != canid) {
                continue;
            }
            byte data[] = f.getData();
            if (data[0] != dataStart[0] && data[0] != (byte) 0x80 && dataStart[0] != (byte) 0xff) {
                continue;
            }
            boolean ok = true;
            for (int i = 1; i < dataStart.length; i++) {
                if (data[i] != dataStart[i]) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return f;
            }
        }
        return null;
    }

    /**
     * Collects one frame per registered COB-ID within pdoTimeout; unregistered frames and repeats
     * of an already collected id are dropped. With no registered PDOs it returns at once.
     */
    private PDOData rcvPDO() {
        PDOData pdata = new PDOData();
        Set<Integer> expectedPDOs = new HashSet<>();
        expectedPDOs.addAll(registeredPDOs);
        long ts = System.currentTimeMillis();
        while (System.currentTimeMillis() < ts + pdoTimeout && !expectedPDOs.isEmpty()) {
            CanFrame f = getNextFrame(pdoTimeout);
            if (f == null) {
                continue;
            }
            int canid = f.getCanId().getCanId_SFF();
            if (expectedPDOs.contains(canid)) {
                expectedPDOs.remove(canid);
                byte[] fdata = f.getData();
                long value = 0;
                // The payload is read little-endian: bytes 01 02 give 0x0201, and up to eight
                // bytes fill the long.
                for (int i = fdata.length - 1; i >= 0; --i) {
                    value <<= 8;
                    value |= ((long) fdata[i]) & 0xffl;
                }
                pdata.updatePDO(canid, value);
            }
        }
        if (!expectedPDOs.isEmpty()) {
            // Any COB-ID still missing sets errCode 0x99 and logs the missing ids in hex; the
            // values collected so far are still returned.
            pdata.errCode = 0x99;
            String missingHex = expectedPDOs.stream()
                    .map(Integer::toHexString)
                    .collect(Collectors.joining(", ", "[", "]"));
            log.warning("CanOpenJNI : Missing PDOs " + missingHex);
        }
        return pdata;
    }

}
