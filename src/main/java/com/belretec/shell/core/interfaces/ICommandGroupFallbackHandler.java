package com.belretec.shell.core.interfaces;

import java.util.Map;

import org.eclipse.tcf.protocol.IToken;

/**
 * A fall-back handler for commands and subcommands.
 *
 * A fall-back handler gives a command group an optional capability to provide a fall back for not
 * yet implemented, dynamically implemented, or predefined commands.
 */
public interface ICommandGroupFallbackHandler {

    /**
     * Ask whether the fallback handler can interpret the command 
     * defined by the argument vector and able to execute it.
     * @param args The partial command line as arguments.
     * @return true if the handler might be able to execute it.
     */
    public boolean canExecute(String[] args);
    
    /**
     * Sets the execution context which typically is provided by the run command.
     */
    public void setExecutionContext(Map<String, String> context);
    
    /**
     * Get the execution context.
     */
    public Map<String, String> getExecutionContext();
    
    /**
     * Executes the command. 
     * <p>
     * To be implemented by sub-classes.
     * </p>
     * <p>
     * If no exception is passed back listeners assume that the command is executed correctly.
     * At this point no built in mechanism exists to ignore errors.
     * </p>
     *  
     * @param shellService The shell service instance that provides access to IShellService specific
     * functionality. Please note that this instance can be null - for example if the command
     * is executed internally - so clients must check whether this reference is null.
     * @param commandArgs The array of parameters sent by the client.
     */
    public void execute(IToken token, IShellService shellService, String[] commandArgs, ICommand.DoneExecute done);

    /**
     * @see ICommand#onInputEvent(String, Object)
     */
    void onInputEvent(String event, Object data);

}
