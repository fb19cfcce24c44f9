package com.belretec.shell.core.interfaces;

import java.util.Map;

import org.eclipse.tcf.protocol.IService;
import org.eclipse.tcf.protocol.IToken;

/**
 * TCF service that runs command lines and reports results through callbacks. Each asynchronous
 * call returns a token that serves as a cancel handle.
 */
public interface ICommandServerService extends IService {
    /**
     * Name under which the service is known to TCF peers. Changing it breaks lookups by name.
     */
    String NAME = "CommandServer";

    // Context information
    public static final String 
        // current working directory
        CTX_CWD = "cwd";
    
    // Capability
    static final String 
        CAP_WORKSPACE_LOC = "workspace_loc",
        CAP_USERNAME = "username";

    /**
     * Receives the capabilities map for getCapabilities. Keys such as CAP_WORKSPACE_LOC and
     * CAP_USERNAME name the entries.
     */
    interface DoneGetCapabilities {
    	void doneGetCapabilities(IToken token, Exception error, Map<String, Object> capabilities);
    }

    /**
     * Get list of selected capabilities.
     * @param done a callback that receives the capabilities.
     * @return a cancel handle
     */
    IToken getCapabilities(DoneGetCapabilities done);

    /**
     * Unlike ICommand.DoneExecute, this callback also carries the token and reports an Exception
     * rather than a Throwable.
     */
    interface DoneExecute {
        void doneExecute(IToken token, Exception error, Object result);
    }
    
    public interface CommandServerServiceListener {
        /**
         * Indicates the echo of a command by the skin of a shell. A subscriber can use that
         * information to write logging data for example.
         */
        void echo(String s);

        /**
         * Indicates that a timing event happened. A subscriber can use this information 
         * to write logging data for example.
         */
        void timing(String label, long time, int result);

        /**
         * Signals that the set of available commands has changed.
         */
        void commandListChanged();
    }
    
    /**
     * Run a command line.
     * @param commandArgs the command followed by its parameters.
     * @param execContext execution context.
     * @param done to be called when the command is finished.
     * @return a cancel handle
     */
    IToken execute(String[] commandArgs, Map<String, String> execContext, DoneExecute done);
    
    /**
     * Adds an execution listener to this execution service.
     * 
     * @param listener The listener to add.
     */
    void addListener(CommandServerServiceListener listener);


    /**
     * Removes an execution listener from this execution service.
     * 
     * @param listener The listener to remove.
     */
    void removeListener(CommandServerServiceListener listener);

}
