package com.belretec.shell.core.interfaces;

import org.eclipse.tcf.protocol.IToken;

/**
 * Output channel a running command uses to report progress, echo and timing. Progress calls are
 * keyed by the command token: startProgress sets the total amount, workProgress reports worked
 * units, and stopProgress ends the report.
 */
public interface IShellService  {

    /**
     * Write a progress message. 
     * @param token the command token
     * @param progress a progress message
     */
    void progress(IToken token,String progress);

    /**
     * Write an echo message. Could be used to distinguish output from echo.
     * @param text 
     */
    void echo(String text);
    
    /**
     * Start progress reporting.
     * @param token the token
     * @param progress the progress message
     * @param amount the amount of work
     */
    void startProgress(IToken token,String progress,int amount);
    /**
     * Write an incremental progress step.
     * @param token the token
     * @param amount the worked amount
     */
    void workProgress(IToken token,int amount);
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
