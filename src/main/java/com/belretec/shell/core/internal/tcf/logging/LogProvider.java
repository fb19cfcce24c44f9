package com.belretec.shell.core.internal.tcf.logging;

import com.belretec.runtime.feedback.AbstractLogProvider;
import com.belretec.runtime.utils.file.WRRegexFilenameFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * Extension implementing a log file provider for the Command Server log files created when
 * connecting to TCF target servers and capturing all the traffic
 */
public class LogProvider extends AbstractLogProvider {

    private final List<IPath> tempFileLocations = new ArrayList<IPath>();

    public IPath[] getLogLocations() {
        List<IPath> logFileLocations = new ArrayList<IPath>();

        // Add the command server logs
        logFileLocations.addAll(getCommandServerLogs());

        // return the values
        return logFileLocations.toArray(new IPath[logFileLocations.size()]);
    }

    /**
     * Deletes only files that still exist; a failed delete is ignored.
     */
    public void notifyTempFilesExpired() {
        // delete all temp files assigned
        for (IPath path : tempFileLocations) {
            File f = path.toFile();
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Collects every *.log file in the log directory, including rotated name_n.log files. Returns
     * an empty list if there is no log directory.
     */
    protected List<IPath> getCommandServerLogs() {
        List<IPath> logs = new ArrayList<IPath>();
        IPath logDir = LogManager.getInstance().getLogDir();
        if (logDir != null && logDir.toFile().isDirectory()) {

            // first collect all logs in the location
            collectFilesFiltered(logs, logDir, new WRRegexFilenameFilter(logDir.toFile(), ".*\\.log"));
        }
        return logs;
    }
}
