package com.belretec.shell.core.ipc;

import org.eclipse.core.runtime.Assert;

/**
 * Implements a thread that will watch the IPC server and shutdown gracefully in case there was no activity
 * after some time
 */
public final class IPCAutoShutdownWatchdogThread extends Thread {

    private long idleSince = 0;
    private long timeoutMillis = 0;

    public void idleEntered() {
        idleSince = System.currentTimeMillis();
    }

    @Override
    public void run() {

        // Start in idle state
        idleEntered();

        // The timeout is given in seconds and parsed with Long.decode, so "0x3C" means 60 s. A
        // missing, non-positive or unparseable value disables the watchdog, and the thread ends at
        // once.
        String prop = System.getProperty("IPC.keepalive.timeout"); //$NON-NLS-1$
        if (prop != null) {
            try {
                long value = Long.decode(prop);
                if (value > 0) {
                    timeoutMillis = value * 1000;
                }
            }
            catch (NumberFormatException e) {
            }
        }
        if (timeoutMillis == 0L) {
            // No timeout
            return;
        }

        // Check the applications state every 5 seconds
        while (!isInterrupted()
            && (IPC.getInstance().isBusy() || ((idleSince + timeoutMillis) >= System.currentTimeMillis()))) {
            try {
                Thread.sleep(5 * 1000);
            }
            catch (InterruptedException e) {
                // Restore the interrupt flag so the loop ends
                interrupt();
            }
        }
        // An interrupt means the watchdog was stopped through IPC.stop or setHeadless(false), so
        // no shutdown is requested.
        if (!isInterrupted()) {
            // It is not busy anymore and been idle for some time, time to cut the lifeline
            Assert.isTrue(IPC.getInstance().isHeadless());
            IPC.getInstance().notifyShutdown();
        }
    }
}
