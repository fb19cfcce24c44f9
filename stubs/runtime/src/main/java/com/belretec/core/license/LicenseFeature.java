/*
 * Stand-in for the maker's com.belretec.core.license package, which no registry serves. It
 * holds only the two features the shell code names; it checks no licence and grants nothing.
 */
package com.belretec.core.license;

/**
 * A licensed feature that a command may name.
 */
public enum LicenseFeature {

    /** The common platform feature, named by commands by default. */
    WB_COMMON_PLATFORM,

    /** Marks a command that needs no licence. */
    UNPROTECTED
}
