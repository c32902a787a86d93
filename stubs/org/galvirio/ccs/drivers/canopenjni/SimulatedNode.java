/*
 * Stand-in for a CANopen device on the simulated bus of CanSocket. The system property
 * canopen.sim.nodes lists the node IDs present, as "2,3"; without it the bus has none. A node has
 * a small object dictionary, answers expedited SDO, follows NMT, sends its process value 0x6000/1
 * as a PDO on SYNC while operational, and an emergency when its error register 0x1001 is set.
 */
package org.galvirio.ccs.drivers.canopenjni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.galvirio.ccs.drivers.canopenjni.CanSocket.CanFrame;
import org.galvirio.ccs.drivers.canopenjni.CanSocket.CanId;

class SimulatedNode {

    private static final int ERROR_REGISTER = 0x100100;
    private static final int PROCESS_VALUE = 0x600001;

    private final int nodeId;
    private final Consumer<CanFrame> bus;
    /**
     * Values by index << 8 | subindex.
     */
    private final Map<Integer, Long> dictionary = new HashMap<>();
    private int state = 0x7f;

    SimulatedNode(int nodeId, Consumer<CanFrame> bus) {
        this.nodeId = nodeId;
        this.bus = bus;
        dictionary.put(0x100000, 0x191L);
        dictionary.put(ERROR_REGISTER, 0L);
        dictionary.put(0x101700, 0L);
        dictionary.put(0x101801, 0xabcL);
        dictionary.put(0x101802, 0x2L);
        dictionary.put(0x101803, 0x10000L);
        dictionary.put(0x101804, 0x1000L + nodeId);
        dictionary.put(PROCESS_VALUE, 0L);
    }

    static List<SimulatedNode> fromSetting(Consumer<CanFrame> bus) {
        List<SimulatedNode> nodes = new ArrayList<>();
        for (String id : System.getProperty("canopen.sim.nodes", "").split(",")) {
            if (!id.isBlank()) {
                nodes.add(new SimulatedNode(Integer.decode(id.trim()), bus));
            }
        }
        return nodes;
    }

    synchronized void receive(CanFrame frame) {
        int canId = frame.getCanId().getCanId_SFF();
        byte[] data = frame.getData();
        if (canId == 0x000 && (data[1] == 0 || data[1] == nodeId)) {
            nmt(data[0] & 0xff);
        } else if (canId == 0x080 && data.length == 0 && state == 5) {
            send(0x180 + nodeId, littleEndian(dictionary.get(PROCESS_VALUE), 4));
        } else if (canId == 0x600 + nodeId) {
            sdo(data);
        }
    }

    private void nmt(int command) {
        switch (command) {
            case 0x01 -> setState(5);
            case 0x02 -> setState(4);
            case 0x80 -> setState(0x7f);
            case 0x81, 0x82 -> {
                send(0x700 + nodeId, new byte[]{0});
                setState(0x7f);
            }
            default -> {
            }
        }
    }

    private void setState(int newState) {
        state = newState;
        // Every state change is sent on 0x700 + node ID, though a CANopen device sends such frames
        // only as boot-up or heartbeat.
        send(0x700 + nodeId, new byte[]{(byte) newState});
    }

    private void sdo(byte[] request) {
        int key = (request[1] & 0xff) << 8 | (request[2] & 0xff) << 16 | (request[3] & 0xff);
        int command = request[0] & 0xff;
        byte[] reply = {0, request[1], request[2], request[3], 0, 0, 0, 0};
        boolean emergency = false;
        if (!dictionary.containsKey(key)) {
            reply[0] = (byte) 0x80;
            System.arraycopy(littleEndian(0x06020000L, 4), 0, reply, 4, 4);
        } else if (command == 0x40) {
            reply[0] = 0x43;
            System.arraycopy(littleEndian(dictionary.get(key), 4), 0, reply, 4, 4);
        } else if (command == 0x23 || command == 0x27 || command == 0x2b || command == 0x2f) {
            // A write of any size is accepted for any object, where a CANopen device aborts a
            // write whose size does not match the object.
            int size = 4 - ((command >> 2) & 3);
            long value = 0;
            for (int i = size - 1; i >= 0; i--) {
                value = value << 8 | (request[4 + i] & 0xff);
            }
            dictionary.put(key, value);
            reply[0] = 0x60;
            emergency = key == ERROR_REGISTER && value != 0;
        } else {
            // Other requests, segmented transfers included, get no reply at all, where a CANopen
            // device answers them or aborts.
            return;
        }
        send(0x580 + nodeId, reply);
        if (emergency) {
            send(0x080 + nodeId, new byte[]{0x00, 0x10, dictionary.get(ERROR_REGISTER).byteValue(), 0, 0, 0, 0, 0});
        }
    }

    private void send(int canId, byte[] data) {
        bus.accept(new CanFrame(null, new CanId(canId), data));
    }

    private static byte[] littleEndian(long value, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }
}
