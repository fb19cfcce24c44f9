package com.belretec.shell.core.internal.tcf.logging;

import com.belretec.shell.core.activator.CoreBundleActivator;
import com.belretec.shell.core.nls.Messages;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.eclipse.tcf.protocol.IPeer;

@SuppressWarnings("nls")
/**
 * This class provides logging facility for the Command Server. It provides simple facilities to obtain a file writer
 * per connected peer. The intent is to allow to log all activities on a single connection and allow an external tool to
 * extract these log messages.
 * 
 * The implementation allows to
 * <ul>
 * <li>log each connection in a different file</li>
 * <li>track any kind of communication over the connection</li>
 * <li>document interactions between initiator and server</li>
 * <li>document issues occurring on a connection</li>
 * <li>allow to limit number of log files produced</li>
 * <li>size of the log files produced</li>
 * </ul>
 */
public final class LogManager {

    /**
     * The holder class creates the instance, and so starts the log thread, on first access; the
     * JVM runs class initialization only once, even with concurrent callers.
     */
    private static class LazyInstance {

        public static LogManager instance = new LogManager();
    }

    // Configuration
    // ----------------------------------------------------------------------------------------------

    private final String PREF_MAX_FILE_SIZE = "wrtool.logging.limits.fileSize";
    private final String PREF_MAX_FILES_IN_CYCLE = "wrtool.logging.limits.inCycle";

    // The dictionary of file writers per file
    private final Map<String, FileWriter> fileWriterMap = new HashMap<String, FileWriter>();

    /**
     * Rotation threshold in bytes. It is set only from preferences in the constructor.
     */
    private long maxFileSize;
    /**
     * Number of rotated files kept per peer. It is always at least 1 after
     * initializeFromPreferences.
     */
    private int maxInCycle;

    // The queue to be used
    final LinkedList<Runnable> queue = new LinkedList<Runnable>();

    // The thread of execution to handle IO
    private final Thread thread;

    // Flag to handle shutdown
    final AtomicBoolean shutdown = new AtomicBoolean(false);

    LogManager() {
        // The limits are read before the thread starts, so no queued task can run with them unset.
        initializeFromPreferences();

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread exits only when the queue is empty and shutdown is set, so tasks
                // queued before dispose still run.
                for (;;) {
                    Runnable r = null;
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            if (shutdown.get()) return;
                            try {
                                queue.wait();
                            }
                            catch (InterruptedException e) {
                            }
                        }
                        // After one wait the queue may still be empty (spurious wakeup or a
                        // shutdown notify). In that case poll returns null and the loop checks
                        // again.
                        r = queue.poll();
                    }
                    if (r != null) {
                        // Exceptions from a task are swallowed so that one failing task cannot end
                        // the log thread.
                        try {
                            r.run();
                        }
                        catch (Exception e) {
                        }
                    }
                }

            }
        }, "Command Server Log Thread");
        // A daemon thread does not keep the JVM alive if dispose is never called.
        thread.setDaemon(true);
        thread.start();
    }

    public static LogManager getInstance() {
        return LazyInstance.instance;
    }

    /**
     * Shutdown implementation to be called e.g. by the bundle activator, in case active threads might access preference
     * settings while a shutdown is already running.
     */
    public static void shutdown() {
        if (LazyInstance.instance == null) {
            return;
        }
        LazyInstance.instance.dispose();
    }

    void dispose() {

        // The flag is set before notifying, so the woken thread sees it once the queue has drained
        // and returns.
        shutdown.set(true);
        synchronized (queue) {
            queue.notifyAll();
        }
        try {
            // Writers are closed only after the log thread has finished, so no queued task is
            // still writing to them.
            thread.join();
        }
        catch (InterruptedException e) {
        }

        // Ensure all writers are closed to prevent any outstanding IO
        for (FileWriter writer : fileWriterMap.values()) {
            try {
                writer.flush();
                writer.close();
            }
            catch (IOException e) {
            }
        }
        fileWriterMap.clear();
    }

    private void initializeFromPreferences() {
        String fileSize =
            Platform.getPreferencesService().getString(CoreBundleActivator.getUniqueIdentifier(),
                PREF_MAX_FILE_SIZE, null, null);
        if (fileSize == null || fileSize.isEmpty()) {
            fileSize = "5M";
        }
        try {
            // The suffix is case-insensitive. For example, "5M" gives 5 * 1024 * 1024 = 5242880
            // bytes and "512k" gives 524288; a value with no suffix is taken as bytes.
            char lastChar = fileSize.toUpperCase().charAt(fileSize.length() - 1);
            if ('K' == lastChar || 'M' == lastChar || 'G' == lastChar) {
                maxFileSize = Long.parseLong(fileSize.substring(0, fileSize.length() - 1));
                switch (lastChar) {
                case 'K':
                    maxFileSize *= 1024;
                    break;
                case 'M':
                    maxFileSize *= 1024 * 1024;
                    break;
                case 'G':
                    // 1024 * 1024 * 1024 = 1073741824 still fits in an int, and the compound
                    // assignment widens the result to long.
                    maxFileSize *= 1024 * 1024 * 1024;
                    break;
                }
            } else {
                maxFileSize = Long.parseLong(fileSize);
            }
        }
        catch (NumberFormatException e) {
            // Hardcoded or default value, it must be parseable
            maxFileSize = 5 * 1024 * 1024;
        } // 5MB
        maxInCycle =
            Platform.getPreferencesService().getInt(CoreBundleActivator.getUniqueIdentifier(),
                PREF_MAX_FILES_IN_CYCLE, -1, null);
        // A missing, zero or negative preference falls back to 5 files.
        if (maxInCycle <= 0) {
            maxInCycle = 5;
        }
    }

    /**
     * Tasks run one at a time in FIFO order on the log thread. That is the only thread allowed to
     * call getWriter and closeWriter.
     */
    public void execute(Runnable runnable) {
        Assert.isNotNull(runnable);

        synchronized (queue) {
            queue.add(runnable);
            queue.notifyAll();
        }
    }

    public boolean isLoggingThread() {
        if (Thread.currentThread() == thread) {
            return true;
        }
        return false;
    }

    /**
     * Obtain a <code>FileWriter</code>. If the file does not yet exist, it will be created. If the file does not exit
     * and could not be created, <code>null</code> will be returned. Will fail, if called from the wrong thread.
     * 
     * @param peer The peer to obtain the file writer for
     * @return The <code>FileWriter</code> or <code>null</code>
     */
    public FileWriter getWriter(IPeer peer) {
        Assert.isNotNull(peer);
        // The writer map is not synchronized, so only the log thread may touch it.
        Assert.isTrue(isLoggingThread(), "Illegal Thread Access");

        // Ensure the allowed number of files are kept
        checkLimits(peer);

        // and proceed with getting the writer
        String logname = getLogName(peer);
        // checkLimits runs before the lookup because it may close and drop the cached writer. A
        // new writer then opens the fresh file instead of writing to the renamed one.
        FileWriter writer = null;
        if (logname != null) {
            writer = fileWriterMap.get(logname);
        }
        if (writer == null && logname != null) {
            IPath path = getLogDir();
            if (path != null) {
                path = path.append(logname + ".log");
                try {
                    // Append mode keeps earlier content when a writer is reopened for the same
                    // peer. On IOException the method returns null.
                    writer = new FileWriter(path.toFile(), true);
                    fileWriterMap.put(logname, writer);
                }
                catch (IOException e) {
                }
            }
        }
        return writer;
    }

    /**
     * Close the <code>FileWriter</code> associated with the peer. If no file writer exist, the method is a no operation
     * and returns silently. Will fail, if called from the wrong thread.
     * 
     * @param peer The peer to close the writer for
     */
    public void closeWriter(IPeer peer) {
        Assert.isNotNull(peer);
        Assert.isTrue(isLoggingThread(), "Illegal Thread Access");

        String logname = getLogName(peer);
        if (logname != null) {
            // The writer is removed before closing, so the map never hands out a closed writer.
            FileWriter writer = fileWriterMap.remove(logname);
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Obtain the filename for logging this peer.
     * 
     * @param peer The peer. Must not be <code>null</code>.
     * @return The filename without extension or <code>null</code>, if it could not be constructed.
     */
    public String getLogName(IPeer peer) {
        Assert.isNotNull(peer);

        String logName = null;
        // Use the name as base, then add the IP address to that name
        logName = peer.getName();
        if (logName != null) {
            String ip = (String) peer.getAttributes().get(IPeer.ATTR_IP_HOST);
            if (ip == null || "".equals(ip.trim())) ip = peer.getID();
            if (ip != null && !"".equals(ip.trim())) {
                logName += " " + ip.trim();
            }
            logName = makeValid(logName);
        }
        return logName;
    }

    public String makeValid(String name) {
        Assert.isNotNull(name);

        // remove any invalid characters by replacing them
        String result = name.replaceAll("\\s", "_");
        // Replaces : / ; , [ ] ( ) with "_". For example, "a:b/c(1)" becomes "a_b_c_1_".
        result = result.replaceAll("[:/\\;,\\[\\]\\(\\)]", "_");
        return result;
    }

    /**
     * Tries the plugin state location, then ~/.tcf/.logs, then <tmpdir>/.tcf/.logs, creating the
     * directory if needed. Returns null if none is a readable directory. It also returns null
     * without trying the fallbacks when the activator has no default instance.
     */
    public IPath getLogDir() {
        IPath logDir = null;
        // Use the state location of the plugin as first choice
        if (CoreBundleActivator.getDefault() == null) {
            return logDir;
        }
        try {
            File file = CoreBundleActivator.getDefault().getStateLocation().append(".logs").toFile();
            boolean exists = file.exists();
            if (!exists) {
                exists = file.mkdirs();
            }
            if (exists && file.canRead() && file.isDirectory()) {
                logDir = new Path(file.toString());
            }
        }
        catch (IllegalStateException e) {
            // State location not available
        }

        if (logDir == null) {
            // As a second choice use the home directory
            File file = new Path(System.getProperty("user.home")).append(".tcf/.logs").toFile();
            boolean exists = file.exists();
            if (!exists) {
                exists = file.mkdirs();
            }
            if (exists && file.canRead() && file.isDirectory()) {
                logDir = new Path(file.toString());
            }
        }

        if (logDir == null) {
            // As a third choice use the system temp directory
            File file = new Path(System.getProperty("java.io.tmpdir")).append(".tcf/.logs").toFile();
            boolean exists = file.exists();
            if (!exists) {
                exists = file.mkdirs();
            }
            if (exists && file.canRead() && file.isDirectory()) {
                logDir = new Path(file.toString());
            }
        }
        return logDir;
    }

    /**
     * Ensure the maximum number of log files is not exceeded. All rotated log files follow the pattern
     * [name]_[n].log, where [n] is a counter beginning at one and counting up to the maximum number of log files.
     * 
     * @param peer The peer to clean up the logging for
     */
    private void checkLimits(IPeer peer) {
        Assert.isNotNull(peer);
        String logName = getLogName(peer);
        if (logName == null || "".equals(logName.trim())) {
            return;
        }
        IPath path = getLogDir();
        if (path == null) {
            return;
        }
        IPath fullPath = path.append(logName + ".log");
        File file = fullPath.toFile();
        if (!file.exists()) {
            return;
        }
        long size = file.length();
        // Only a file at or above maxFileSize is rotated; a smaller file keeps growing.
        if (size < maxFileSize) {
            return;
        }
        // The open writer is closed first so that the file can be renamed. The next getWriter then
        // opens a new file.
        int no = 0;

        // close the writer so it can be renamed
        closeWriter(peer);

        // Check whether we have number [maxInCycle] existing in the logs, if so
        // remove number one, shift the names and use number [maxInCycle] for this log
        // otherwise rename this log to the first free number
        File maxFileInCycle = path.append(logName + "_" + maxInCycle + ".log").toFile();
        // The first free number is the lowest missing one starting at 1, so gaps left by failed
        // renames are filled first.
        if (!maxFileInCycle.exists()) {
            no = 1;
            // We exceed the size, check indeed the available list
            File fileInCycle = path.append(logName + "_" + no + ".log").toFile();
            while (fileInCycle.exists()) {
                no++;
                fileInCycle = path.append(logName + "_" + no + ".log").toFile();
            }
            Assert.isTrue(no <= maxInCycle);
            boolean rc = file.renameTo(fileInCycle);
            if (!rc && Platform.inDebugMode()) {
                System.err.println(NLS.bind(Messages.LogManager_error_renameFailed, fullPath.toOSString(), fileInCycle
                    .getAbsolutePath()));
            }
            return;
        }
        // Ensure we can cycle...
        no = 1;
        File fileInCycle = path.append(logName + "_" + no + ".log").toFile();
        // Nothing shifts unless the oldest file is deleted. If that fails, the current log stays
        // in place above the size limit.
        boolean rc = fileInCycle.delete();
        if (rc) {
            while (no < maxInCycle) {
                no++;
                fileInCycle = path.append(logName + "_" + no + ".log").toFile();
                File renameTo = path.append(logName + "_" + (no - 1) + ".log").toFile();
                rc = fileInCycle.renameTo(renameTo);
                if (!rc) {
                    break;
                }
            }
            // If any shift failed, the current log is deleted rather than renamed, so it cannot
            // overwrite a file still in the cycle.
            rc = rc ? file.renameTo(maxFileInCycle) : file.delete();
            if (!rc && Platform.inDebugMode()) {
                System.err.println(NLS.bind(Messages.LogManager_error_renameFailed, fullPath.toOSString(),
                    maxFileInCycle.getAbsolutePath()));
            }
        }
    }
}
