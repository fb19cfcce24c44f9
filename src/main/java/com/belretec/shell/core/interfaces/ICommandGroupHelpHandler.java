package com.belretec.shell.core.interfaces;

/**
 * Builds help for a whole command group, either as text or as StructuredHelp. Hidden commands are
 * included only when includeHidden is true.
 */
public interface ICommandGroupHelpHandler {

    /** 
     * Format help output for a command group. 
     * @param commandGroup A command group.
     * @param includeHidden to include all commands including hidden (may be false for most outputs).
     * @param maxFormatWidth maximum width of text lines in help output.
     * @return formatted help message.  
     */
    public String formatHelp(ICommandGroup commandGroup, boolean includeHidden, int maxFormatWidth);

    /** 
     * Returns structured help data. 
     * @param group A command group.
     * @param includeHidden to include all commands including hidden (may be false for most outputs).
     * @return structured help with data elements. 
     */
    public StructuredHelp getStructuredHelp(ICommandGroup group, boolean includeHidden);
    
}
