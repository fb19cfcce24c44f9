/*
 * Stand-in for the maker's com.belretec.runtime.feedback.AbstractLogProvider, which no registry
 * serves. Written from its callers: the base of the log providers a feedback tool loads.
 */
package com.belretec.runtime.feedback;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * Base of a provider that hands the locations of its log files to a feedback tool.
 */
public abstract class AbstractLogProvider {

    /**
     * Adds the path of every file in the directory that the filter accepts to the list.
     */
    protected void collectFilesFiltered(List<IPath> list, IPath dir, FilenameFilter filter) {
        File[] files = dir.toFile().listFiles(filter);
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                list.add(dir.append(file.getName()));
            }
        }
    }
}
