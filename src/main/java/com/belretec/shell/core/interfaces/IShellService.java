package com.belretec.shell.core.interfaces;

import org.eclipse.tcf.protocol.IToken;

/**
 * Output channel a running command uses to report progress, echo and timing. Progress calls are
 * keyed by the command token: startProgress sets the total h, workProgress reports i worked units,
 * and stopProgress ends the report.
 */
public interface IShellService  {

    /**
     * Write a progress message. 
     * @param token the command token
     * @param s a progress message
     */
    void progress(IToken token,String s);

    /**
     * Write an echo message. Could be used to distinguish output from echo.
     * @param s 
     */
    void echo(String s);
    
    /**
     * Start progress reporting.
     * @param token the token
     * @param s the progress message
     * @param h the amount of work
     */
    void startProgress(IToken token,String s,int h);
    /**
     * Write an incremental progress step.
     * @param token the token
     * @param i the worked amount
     */
    void workProgress(IToken token,int i);
    /**
     * Stop progress reporting.
     * @param token the token
     */
    void stopProgress(IToken token);
    
    /**
     * Indicates that some timing event occurred. Timing data can for
     * example be used to write timing diagrams after the client
     * was logging this information in respective files.
     * 
     * @param id An identifier for the event.
     * @param handle A handle that might be used as an extension to the id
     * to identify handles with the same id. E.g. a thread ID.
     * @param time The time.
     */
    void timing(String id, long handle, long time); 
    
}
