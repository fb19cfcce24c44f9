package com.belretec.shell.core.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Various utility methods for use while generating help
 */
public final class HelpUtils {

    /**
     * Split a string of any length into lines that do not exceed the given
     * length where possible
     * 
     * @param string string to split
     * @param max maximum line length, or -1 to split only at line breaks
     * @return String[]
     */
    public static String[] split(String string, int max) {
        assert string != null;

        int index;
        // The pattern matches a literal backslash followed by n, not a newline character; split
        // drops trailing empty lines.
        final String[] lines = string.split("\\\\n"); //$NON-NLS-1$

        if (max == -1)
            return lines;

        List<String> list = new ArrayList<>();
        for (String textLine : lines) {
            if (textLine.length() <= max) {
                list.add(textLine);
                continue;
            }

            final String[] split = textLine.split("\\s"); //$NON-NLS-1$
            StringBuilder line;

            index = 0;

            do {
                line = new StringBuilder();

                // At least one word is always taken, so a word longer than max stands alone and
                // exceeds it. The +1 counts the joining space. With max 10, alpha beta (10) fits
                // and gamma goes to the next line.
                do {
                    if (line.length() > 0)
                        line.append(' ');

                    line.append(split[index++]);
                } while (index != split.length && line.length() + split[index].length() + 1 <= max);

                list.add(line.toString());
            } while (index < split.length);
        }

        return list.toArray(new String[list.size()]);
    }
}
