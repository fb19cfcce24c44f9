package com.belretec.shell.core.interfaces;

import java.util.List;
import java.util.Map;

import org.eclipse.tcf.protocol.IToken;

/**
 * A shell command. Completion is reported through the DoneExecute callback instead of a return
 * value, and a null error there means success. The execution context is set separately from
 * execute() through setExecutionContext.
 */
public interface ICommand {
    
    /** The command's ID */
    String getId();
    
    /** The command's short name */
    String getName();
    
    /** The command's abbreviation */
    String getAbbrev();
    
    /** formatted list of parameter descriptions */
    String getParameterUsage();
    
    /** The description. New lines not allowed (to maximize readability for single line). */
    String getDescription();
    
    /** Whether the command requires a GUI. GUI commands maybe not work in non-GUI contexts. */
    boolean requireUI();

    /** Optional purpose. May contain new lines. null or empty string if not specified. */
    String getPurpose();
    
    /** Detailed description including examples and exceptions. New lines allowed. */
    String getExamples();
    
    /** The ID of the command group (if any) this command belongs to. Aliases not allowed. */
    String getCommandGroupId();
    
    /** The ID of the help group (if any) this command belongs to. Aliases not allowed. */
    String getHelpGroupId();
    
    /** 
     * Sets the execution context which typically is provided by the run command.
     */
    void setExecutionContext(Map<String, String> context);
    
    /**
     * Get the execution context.
     */
    Map<String, String> getExecutionContext();
    
    /**
     * Execute command.
     * @param token Command token.
     * @param args The command arguments.
     * @param done to be called when command is finished.
     */
    void execute (IToken token, IShellService shellService, String[] args, DoneExecute done);

    /**
     * Format the help text that describes the command. The command needs 
     * not implement this method, but in such case it should implement 
     * getParameterUsage().
     * format textual help for command. 
     * @param maxFormatWidth maximum width of text lines in text information, -1 for no wrapping.
     * 
     * @return the formatted help text.
     */
    String formatHelp(int maxFormatWidth);
    
    /**
     * Format the help text that describes the command.
     * @param maxFormatWidth maximum width of text lines in text information, -1 for no wrapping.
     *      
     * @return the formatted help text.
     */
    String formatHTMLHelp(int maxFormatWidth);

    /**
     * Receives notification of an input event.
     * 
     * @param event The input event.
     * @param data The data associated with the event.
     */
    void onInputEvent(String event, Object data);
    
    /**
     * The callback that a command has to invoke upon finishing to execute.
     */
    public static interface DoneExecute {
        /**
         * To be called when command is finished.
         * @param error error, null if command completed successfully.
         * @param result when data has been received the result string as returned by the command,
         *               otherwise null.
         */
        void doneExecute(Throwable error, Object result);
    }

    /**
     * Returns a list of tuples with parameter names and their descriptions. Each
     * tuple consists of two strings, the first one containing the parameter
     * name and the second one containing the description of that parameter.
     * 
     * @return The list of parameter name/description tuples. A new list
     *         instance must be created, consequently changes to the list
     *         returned must have no effect on the command itself.
     */
    List<String[]> getParameterDescriptions();
    
	/** 
     * Exception signalling that a command did not complete successfully.
     */
    public static class UnsuccessfulCommandException extends Exception {
    	/**
    	 * Fixed value, so the serialized form stays compatible when the class body changes.
    	 */
    	private static final long serialVersionUID = -5294527305924905136L;
    	
    	/**
    	 * The error text becomes the exception's detail message, as returned by getMessage().
    	 */
    	public UnsuccessfulCommandException(String error) {
    		super(error);
    	}
	}
}
