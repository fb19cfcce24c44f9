/*
 * Stand-in for TCF's org.eclipse.tcf.protocol.IErrorReport, which no registry serves.
 */
package org.eclipse.tcf.protocol;

import java.util.Map;

/**
 * An error as it travels over a channel: a map of attributes.
 */
public interface IErrorReport {

    /** The attribute holding the error text. */
    String ERROR_FORMAT = "Format"; //$NON-NLS-1$

    /** The attribute holding the error code. */
    String ERROR_CODE = "Code"; //$NON-NLS-1$

    Map<String, Object> getAttributes();
}
