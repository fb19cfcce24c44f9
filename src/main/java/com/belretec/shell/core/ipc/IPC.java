/*
 * A single shared IPC server, reached through getInstance. start opens a server socket on a port
 * chosen by the OS, starts a ServerThread and an IPCProcessorThread, and starts an auto-shutdown
 * watchdog when headless. It then writes the port to a hidden temp file as "port=N". stop closes
 * the socket, interrupts the watchdog and processor threads, and deletes that file. A busy counter
 * tracks nested activity, and the watchdog's idle timer restarts each time setBusy(false) or
 * resetBusy is called. waitForShutdown blocks a caller until notifyShutdown is called, which the
 * watchdog does once the idle timeout expires.
 */
package com.belretec.shell.core.ipc;

import com.belretec.shell.core.activator.CoreBundleActivator;
import com.belretec.shell.core.internal.tcf.ServerThread;
import com.belretec.shell.core.nls.Messages;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

public final class IPC {

    private boolean running = false;
    /**
     * Boolean.getBoolean is true only when the system property HEADLESS equals "true", ignoring
     * case; setHeadless can change the flag later.
     */
    private boolean headless = Boolean.getBoolean("HEADLESS"); //$NON-NLS-1$
    /**
     * Nesting counter: setBusy(true) adds one, setBusy(false) subtracts one but never goes below
     * zero.
     */
    private int busy = 0;
    private ServerSocket serverSocket = null;
    private ServerThread thread = null;
    private IPCProcessorThread processorThread = null;
    private IPCAutoShutdownWatchdogThread watchdogThread = null;
    private File tempFile = null;

    // the instance representing the singleton of this IPC server
    private static class LazyInstance {

        public static IPC instance = new IPC();
    }

    IPC() {
    }

    public static IPC getInstance() {
        return LazyInstance.instance;
    }

    public IPCProcessorThread getProcessorThread() {
        return processorThread;
    }

    public void start() {

        // Repeated calls do nothing once started; running is only set when the socket opened, so a
        // failed bind leaves a later call free to retry.
        if (running) {
            return;
        }

        try {
            // Port 0 asks the OS for any free port; the real port is read back through
            // getLocalPort.
            serverSocket = new ServerSocket(0);
        }
        catch (IOException e) {
            CoreBundleActivator
                .logError(NLS.bind(Messages.IPC_error_start, e.getLocalizedMessage()), e);
        }
        if (serverSocket != null) {
            thread = new ServerThread(serverSocket);
            thread.start();

            // The watchdog is only created here when headless at start time; setHeadless(true)
            // covers the case where the flag is set after start.
            if (headless && watchdogThread == null) {
                watchdogThread = new IPCAutoShutdownWatchdogThread();
                watchdogThread.start();
            }

            processorThread = new IPCProcessorThread();
            processorThread.start();

            // The name is ".IPC_" plus the user name, an underscore and the current millisecond
            // time; deleteOnExit removes it at JVM exit even if stop is never called.
            tempFile =
                new File(getTempDir(), ".IPC_" + System.getProperty("user.name") + "_" + System.currentTimeMillis()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            Assert.isNotNull(tempFile);
            tempFile.deleteOnExit();
            try (FileWriter writer = new FileWriter(tempFile)) {
                // The file holds one line, e.g. "port=49152" for a socket bound to port 49152.
                writer.write("port=" + serverSocket.getLocalPort() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            catch (IOException e) {
                CoreBundleActivator.logError(NLS.bind(Messages.IPC_error_write, e.getLocalizedMessage()), e);
            }
            // running becomes true even if writing the port file failed, as long as the socket was
            // opened.
            running = true;
        }
    }

    public void stop() {

        if (!running) {
            return;
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            }
            catch (IOException e) {
                CoreBundleActivator.logError(NLS.bind(Messages.IPC_error_stop, e.getLocalizedMessage()), e);
            }
            serverSocket = null;
        }

        if (watchdogThread != null) {
            watchdogThread.interrupt();
            watchdogThread = null;
        }

        if (processorThread != null) {
            processorThread.interrupt();
            processorThread = null;
        }

        if (tempFile != null && tempFile.exists()) {
            // A failed delete is only logged when the platform runs in debug mode.
            if (!tempFile.delete() && Platform.inDebugMode()) {
                CoreBundleActivator.logError(Messages.IPC_error_delete, null);
            }
            tempFile = null;
        }
        running = false;
    }

    /**
     * Environment variables are tried in the order TMPDIR (non-Windows only), TMP, TEMP, TEMPDIR,
     * and the first non-blank value wins; if all are blank, value holds the last lookup and the
     * fallbacks below apply.
     */
    private File getTempDir() {

        File tempDir = null;
        String os = System.getProperty("os.name"); //$NON-NLS-1$
        boolean isWindows = os != null && os.toLowerCase().startsWith("windows"); //$NON-NLS-1$

        // Query the lookup variables
        List<String> variables = new ArrayList<String>();
        if (!isWindows) {
            variables.add("TMPDIR"); //$NON-NLS-1$
        }
        variables.add("TMP"); //$NON-NLS-1$
        variables.add("TEMP"); //$NON-NLS-1$
        variables.add("TEMPDIR"); //$NON-NLS-1$

        // Obtain the value based of the variable lookup
        String value = null;
        for (String variable : variables) {
            value = System.getenv(variable);
            if (value != null && !"".equals(value.trim())) { //$NON-NLS-1$
                break;
            }
        }

        // If there is still no value available, consider the value set by the system
        // in case this is Windows
        if (value == null || value.trim().length() == 0) {
            // Windows fallbacks in order: LOCALAPPDATA, then HOMEDRIVE joined with HOMEPATH (e.g.
            // "C:" + "\Users\me"), then SystemRoot with "\Temp" appended.
            if (isWindows) {
                value = System.getenv("LOCALAPPDATA"); //$NON-NLS-1$
                if (value == null || value.trim().length() == 0) {
                    String hd = System.getenv("HOMEDRIVE"); //$NON-NLS-1$
                    String hp = System.getenv("HOMEPATH"); //$NON-NLS-1$
                    if (hd != null && hd.trim().length() != 0 && hp != null && hp.trim().length() != 0) {
                        value = hd + hp;
                    }
                }
                if (value == null || value.trim().length() == 0) {
                    value = System.getenv("SystemRoot") + "\\Temp"; //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else {
                value = "/tmp"; //$NON-NLS-1$
            }
        }

        tempDir = new File(value);
        // user.home replaces the candidate only when it exists but is not a writable directory; a
        // path that does not exist is returned unchanged.
        if (tempDir.exists() && (!tempDir.isDirectory() || !tempDir.canWrite())) {
            tempDir = new File(System.getProperty("user.home")); //$NON-NLS-1$
        }

        return tempDir;
    }

    public boolean isRunning() {
        return running;
    }

    public int getServerPort() {
        // Returns -1 while not running, so callers need not check isRunning first.
        return running ? serverSocket.getLocalPort() : -1;
    }

    public void setHeadless(boolean headless) {

        this.headless = headless;

        // Setting headless while stopped only records the flag and start creates the watchdog
        // later; clearing it interrupts and drops any running watchdog.
        if (headless && running && watchdogThread == null) {
            watchdogThread = new IPCAutoShutdownWatchdogThread();
            watchdogThread.start();
        }
        else if (!headless) {
            if (watchdogThread != null) {
                watchdogThread.interrupt();
                watchdogThread = null;
            }
        }
    }

    public boolean isHeadless() {
        return headless;
    }

    public void setBusy(boolean busy) {

        // A true value returns without touching the watchdog. Two true calls followed by two false
        // calls move busy 2 to 1 to 0. Every false call resets the idle timer once busy is zero,
        // including a call made while it was already zero.
        if (busy) {
            this.busy++;
            return;
        }
        if (this.busy > 0) {
            this.busy--;
        }

        if (watchdogThread != null && this.busy == 0) {
            watchdogThread.idleEntered();
        }
    }

    public boolean isBusy() {
        if (busy > 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops all nesting at once and restarts the watchdog's idle timer.
     */
    public void resetBusy() {
        busy = 0;
        if (watchdogThread != null) {
            watchdogThread.idleEntered();
        }
    }

    private final Object lock = new Object();
    private boolean fShutdownRequested;

    /**
     * The loop guards against spurious wakeups. On interrupt, the flag is restored and the call
     * returns even though no shutdown was requested. fShutdownRequested is never cleared, so after
     * notifyShutdown every later call returns at once.
     */
    public void waitForShutdown() {
        synchronized (lock) {
            try {
                while (!fShutdownRequested)
                    lock.wait();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void notifyShutdown() {
        synchronized (lock) {
            fShutdownRequested = true;
            lock.notifyAll();
        }
    }
}
