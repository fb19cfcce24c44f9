/*
 * Checks that HelpUtils.split first breaks at typed backslash-n pairs, then wraps words for a
 * positive width.
 */
package com.belretec.shell.core.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.belretec.shell.core.internal.HelpUtils;

import org.junit.jupiter.api.Test;

class HelpUtilsTest {

    @Test
    void splitsAtTypedLineBreaksThenWrapsWords() {
        assertArrayEquals(new String[] { "one two", "three" }, HelpUtils.split("one two\\nthree", -1));
        // "alpha beta" is exactly 10 characters, so it fits; "overlongword" stays whole.
        assertArrayEquals(new String[] { "alpha beta", "gamma", "short", "overlongword", "x" },
            HelpUtils.split("alpha beta gamma\\nshort\\noverlongword x", 10));
    }
}
