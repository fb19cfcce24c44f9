/*
 * Stand-in for the maker's com.belretec.runtime.utils.file.WRRegexFilenameFilter, which no
 * registry serves. Written from its callers: a file name filter by regular expression.
 */
package com.belretec.runtime.utils.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the files of one directory whose whole name matches a regular expression.
 */
public class WRRegexFilenameFilter implements FilenameFilter {

    private final File fDirectory;
    private final Pattern fPattern;

    public WRRegexFilenameFilter(File directory, String regex) {
        fDirectory = directory;
        fPattern = Pattern.compile(regex);
    }

    @Override
    public boolean accept(File dir, String name) {
        return fDirectory.equals(dir) && fPattern.matcher(name).matches();
    }
}
