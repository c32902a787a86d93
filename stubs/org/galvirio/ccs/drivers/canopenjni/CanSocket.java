/*
 * Stand-in for the SocketCAN binding and the CAN bus, which this machine lacks. An interface name
 * is a bus inside this process: a frame sent on it reaches every other socket bound to that name
 * and the simulated devices on it (SimulatedNode, listed by the system property canopen.sim.nodes).
 */
package org.galvirio.ccs.drivers.canopenjni;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class CanSocket {

    public enum Mode {
        RAW
    }

    private static final class Bus {

        final List<CanSocket> sockets = new CopyOnWriteArrayList<>();
        final List<SimulatedNode> nodes = SimulatedNode.fromSetting(frame -> deliver(frame, null));

        void deliver(CanFrame frame, CanSocket sender) {
            for (CanSocket socket : sockets) {
                if (socket != sender) {
                    socket.received.add(frame);
                }
            }
        }
    }

    private static final Map<String, Bus> BUSES = new ConcurrentHashMap<>();
    private static final CanFrame CLOSED = new CanFrame(null, new CanId(0), new byte[0]);

    private final LinkedBlockingQueue<CanFrame> received = new LinkedBlockingQueue<>();
    private Bus bus;

    /**
     * The mode is ignored and no system socket is opened, where the SocketCAN binding opens a raw
     * CAN socket here.
     */
    public CanSocket(Mode mode) throws IOException {
    }

    public void bind(CanInterface canInterface) throws IOException {
        bus = BUSES.computeIfAbsent(canInterface.name, name -> new Bus());
        bus.sockets.add(this);
    }

    public void send(CanFrame frame) throws IOException {
        if (bus == null) {
            throw new IOException("socket not bound");
        }
        bus.deliver(frame, this);
        // Simulated nodes answer on the sending thread, so their replies are queued before send
        // returns, unlike a real bus where they arrive later.
        for (SimulatedNode node : bus.nodes) {
            node.receive(frame);
        }
    }

    /**
     * Blocks until a frame comes; throws once the socket is closed.
     */
    public CanFrame recv() throws IOException {
        try {
            CanFrame frame = received.take();
            if (frame == CLOSED) {
                received.add(CLOSED);
                throw new IOException("socket closed");
            }
            return frame;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void close() throws IOException {
        if (bus != null) {
            bus.sockets.remove(this);
        }
        received.add(CLOSED);
    }

    public static class CanInterface {

        final String name;

        /**
         * Only the name is kept: the socket is ignored and any name is accepted, where SocketCAN
         * fails for an interface that does not exist.
         */
        public CanInterface(CanSocket socket, String name) {
            this.name = name;
        }
    }

    public static class CanId {

        private final int id;

        public CanId(int id) {
            this.id = id;
        }

        public int getCanId_SFF() {
            return id & 0x7ff;
        }
    }

    public static class CanFrame {

        private final CanId canId;
        private final byte[] data;

        public CanFrame(CanInterface canInterface, CanId canId, byte[] data) {
            this.canId = canId;
            this.data = data;
        }

        public CanId getCanId() {
            return canId;
        }

        public byte[] getData() {
            return data;
        }
    }
}
