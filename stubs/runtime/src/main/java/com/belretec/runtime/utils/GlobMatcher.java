/*
 * Stand-in for the maker's com.belretec.runtime.utils.GlobMatcher, which no registry serves.
 * Written from its callers: a glob pattern matched against whole texts.
 */
package com.belretec.runtime.utils;

import java.util.regex.Pattern;

/**
 * Matches texts against a glob pattern, where '*' stands for any run of characters and '?' for
 * exactly one character. All other characters match themselves.
 */
public class GlobMatcher {

    private final Pattern fPattern;

    public GlobMatcher(String pattern) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : "."); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        fPattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /**
     * Returns true if the whole text matches the pattern.
     */
    public boolean matches(String text) {
        return fPattern.matcher(text).matches();
    }
}
