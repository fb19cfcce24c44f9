/*
 * Stand-in for the maker's com.belretec.runtime.extensions.WRUserInteraction, which no registry
 * serves. Written from its callers: the switch that keeps commands from asking the user.
 */
package com.belretec.runtime.extensions;

/**
 * Holds whether user interaction is forced off, as it is while a shell command executes.
 */
public final class WRUserInteraction {

    private static volatile boolean fgForceNonInteractive;

    private WRUserInteraction() {
    }

    /**
     * Forces non-interactive mode on or off.
     */
    public static void setForceNonInteractiveMode(boolean force) {
        fgForceNonInteractive = force;
    }
}
