package com.belretec.shell.core.interfaces.tracing;

/**
 * Bundle trace identifiers.
 */
public interface ITraceIds {

    /**
     * Trace identifier for inter-process communication.
     */
    public static final String TRACE_IPC = "trace/ipc"; //$NON-NLS-1$
    
}
