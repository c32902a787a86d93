/*
 * Runs an interactive shell whose commands come from a SocketCanOpen interface and from a test
 * command set built on that same interface, and defines a dummy slave that prints PDO updates,
 * emergency messages and boot events. main registers both command sets in one composite set, runs
 * the shell until it returns, then exits. The timing command starts worker threads that call rsdo
 * repeatedly and prints each thread's success count and the total elapsed time.
 */
package org.galvirio.ccs.drivers.canopenjni;

import java.util.concurrent.CountDownLatch;

import org.galvirio.ccs.command.CommandSetBuilder;
import org.galvirio.ccs.command.CompositeCommandSet;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.shell.JLineShell;

/**
 * Class allowing testing of SocketCanOpen, the class implementing the CCS api for
 * communications with CAN buses.
 */
public class TestDirectJNI {

    public static class DummySlave extends CanopenSlave {

        public DummySlave(CanopenMaster master, int nodeId) {
            super(master, nodeId);
        }

        @Override
        public int[] getCobIds() {
            return new int[]{0x280};
        }

        @Override
        protected void updateWithPDO(int cob_id, long pdoVal) {
            // Both values print in hex, so cob_id 0x280 with value 255 prints "updating 280 : ff".
            System.out.println("updating " + Integer.toHexString(cob_id) + " : " + Long.toHexString(pdoVal));
            System.out.flush();
        }

        @Override
        public void onEmergencyMessage(int errCode, int errReg) {
            // The node id is printed in hex, but errCode and errReg are printed in decimal.
            System.out
                    .println("emergency message for node " + Integer.toHexString(nodeId) + ", errcode : " + errCode + ", errreg : " + errReg);
            System.out.flush();
        }

        @Override
        public void onBootup() {
            System.out
                    .println("node " + Integer.toHexString(nodeId) + " bootup");
            System.out.flush();
        }

    }

    public static void main(String args[]) throws Exception {

        CanOpenInterface coi = new SocketCanOpen();

        CommandSetBuilder builder = new CommandSetBuilder();
        CompositeCommandSet compositeSet = new CompositeCommandSet();
        compositeSet.add(builder.buildCommandSet(coi));
        // Both command sets wrap the same coi, so shell commands and test commands act on one
        // interface.
        compositeSet.add(builder.buildCommandSet(new TestCommands(coi)));
        JLineShell shell = new JLineShell(compositeSet);

        shell.run();

        // Worker threads are non-daemon, so the exit is what stops any still running from an
        // unsynced timing run.
        System.exit(0);

    }

    public static class TestCommands {

        private final CanOpenInterface coi;

        public TestCommands(CanOpenInterface coi) {
            this.coi = coi;
        }

        /**
         * Measures contention. rsdo is synchronized in SocketCanOpen, so the threads queue on one
         * instance instead of overlapping.
         */
        @Command
        public void testRSDOTiming(int nodeId, int index, int subindex, int nThreads, int times, int intervalMillis,
                @Argument(defaultValue = "true") boolean sync,
                @Argument(defaultValue = "false") boolean showTraces
        ) throws Exception {
            // Each thread counts down exactly once, after its loop, because exceptions are caught
            // inside the loop.
            CountDownLatch latch = new CountDownLatch(nThreads);
            long start = System.currentTimeMillis();
            for (int i = 0; i < nThreads; i++) {
                new Thread(() -> {
                    String name = Thread.currentThread().getName();
                    // Only successful reads are counted; a failed call skips both the increment
                    // and the sleep, so the next attempt follows at once.
                    int count = 0;
                    for (int j = 0; j < times; j++) {
                        try {
                            coi.rsdo(nodeId, index, subindex);
                            if (showTraces) {
                                System.out.println("thread " + name + " sucess. count : " + count);
                            }
                            count++;
                            Thread.sleep(intervalMillis);
                        } catch (Exception ex) {
                            System.out.println("thread " + name + " exception. count : " + count + " : " + ex.toString());
                        }
                    }
                    System.out.println("thread " + name + " done. success count : " + count);
                    latch.countDown();
                }, "rsdo-" + i).start();
            }
            // With sync false, the time printed covers only starting the threads, not their reads.
            if (sync) {
                latch.await();
            }
            long t = System.currentTimeMillis() - start;
            System.out.println("all done in " + t + " ms.");

        }

    }

}
