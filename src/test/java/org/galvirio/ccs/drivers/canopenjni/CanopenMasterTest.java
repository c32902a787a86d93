/*
 * Runs CanopenMaster end to end over SocketCanOpen with slaves for nodes 2 and 3. It watches
 * captured standard output for node 2's boot-up and emergency messages, then checks that a value
 * set by SDO on node 3 reaches that slave's updateWithPDO after one sync.
 */
package org.galvirio.ccs.drivers.canopenjni;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CanopenMasterTest {

    @Test
    void messagesAndPDOsReachTheirSlaves() throws Exception {
        SocketCanOpen coi = new SocketCanOpen();
        CanopenMaster master = new CanopenMaster(coi);
        new TestDirectJNI.DummySlave(master, 2);
        List<Long> received = new ArrayList<>();
        new CanopenSlave(master, 3) {
            @Override
            public int[] getCobIds() {
                // 0x183 is 0x180 plus node ID 3, the COB-ID under which SimulatedNode sends its
                // PDO.
                return new int[]{0x183};
            }

            @Override
            protected void updateWithPDO(int cobId, long value) {
                received.add(value);
            }
        };
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured before init so nothing printed at start-up is missed; the finally
        // block restores the console.
        System.setOut(new PrintStream(printed, true));
        try {
            coi.init(1, "125K", "can2", 1);
            SocketCanOpenTest.await(() -> printed.toString().contains("node 2 bootup"));
            coi.wsdo(2, 0x1001, 0, 1, 4);
            SocketCanOpenTest.await(() -> printed.toString().contains("emergency message for node 2, errcode : 4096, errreg : 4"));
            coi.wsdo(3, 0x6000, 1, 2, 0x77);
            master.sync();
            assertEquals(List.of(0x77L), received);
        } finally {
            System.setOut(out);
            coi.quit();
        }
    }
}
