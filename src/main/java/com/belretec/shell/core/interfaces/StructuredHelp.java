package com.belretec.shell.core.interfaces;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data for structured help text.
 */
public class StructuredHelp {

    /** The command name for available command helps. */
    private static final String KEY_COMMAND_NAME = "command-name";      //$NON-NLS-1$
    
    /** The abbreviation for available command helps. */
    private static final String KEY_ABBREVIATION = "abbreviation"; //$NON-NLS-1$
    
    /** The parameter usage for available command helps. */
    private static final String KEY_PARAMETER_USAGE = "parameter-usage"; //$NON-NLS-1$
    
    /** The per parameter description for available command help. */
    private static final String KEY_PARAMETER_DESCRIPTION = "parameter-description"; //$NON-NLS-1$
    
    /** The description for available command helps and command groups. Unformatted text may contain new lines. */
    private static final String KEY_DESCRIPTION = "description"; //$NON-NLS-1$
    
    /** The purpose for available command helps and command groups. Unformatted text may contain new lines. */
    private static final String KEY_PURPOSE = "purpose"; //$NON-NLS-1$
    
    /** Examples for available command helps. Unformatted text may contain new lines.*/
    private static final String KEY_EXAMPLES = "examples"; //$NON-NLS-1$

    /** An ordered sublist of commands with a short description for command help commands. */
    private static final String KEY_COMMAND_LIST = "command-list"; //$NON-NLS-1$

    /** The values of keys. */
    private final Map<String,Object> fValues = new HashMap<String, Object>();
    
    // ***************************************************************
    
    /** 
     * Sets the command name for available command helps.
     * @param name The name of the command.
     */
    public void setCommandName(String name) {
        // The key strings are the map keys that consumers read from getValues(), so renaming one
        // breaks them. Passing null still adds the key with a null value, so readers must check
        // the value and not only whether the key is present.
        fValues.put(KEY_COMMAND_NAME, name);
    }
    
    /** 
     * Sets the abbreviation for available command helps.
     * @param abbreviation The abbreviation of the command or null.
     */
    public void setAbbreviation(String abbreviation) {
        // May be null, which stores the key with a null value.
        fValues.put(KEY_ABBREVIATION, abbreviation);
    }

    /**
     * Sets the parameter usage for available command helps.
     * @param paramUsage The parameter usage string.
     */
    public void setParameterUsage(String paramUsage) {
        fValues.put(KEY_PARAMETER_USAGE, paramUsage);
    }

    /** 
     * Sets the per parameter description for available command help.
     * @param parametersWithDescription Must be an unmodifyable list with String[] entries 
     *        containing exactly 2 entries, one for parameter name and one for description with new lines.
     */
    public void setParameterDescription(List<String[]> parametersWithDescription) {
        // The list is stored by reference, not copied. Each entry is a two-element array holding
        // the parameter name and its description.
        fValues.put(KEY_PARAMETER_DESCRIPTION, parametersWithDescription);
    }

    /**
     * Sets the description for available command helps and command groups.
     * @param  description May contain special characters but no new lines.
     */
    public void setDescription(String description) {
        // Overwrites any earlier description, as every setter does for its own key.
        fValues.put(KEY_DESCRIPTION, description);
    }
    
    /**
     * Optional sets the purpose for available command helps or command groups.
     * @param  purpose May contain new lines.
     */
    public void setPurpose(String purpose) {
        fValues.put(KEY_PURPOSE, purpose);
    }
    
    /**
     * Optional sets the examples for available command helps.
     * @param  examples May contain new lines.
     */
    public void setExamples(String examples) {
        fValues.put(KEY_EXAMPLES, examples);
    }
    
    /**
     * Sets the ordered list of commands with a short description for command help commands.
     * @param commandsWithDescription Must be an unmodifyable list with String[] entries 
     *        containing exactly 2 entries, command name, and one line long does not contain new lines.
     */
    public void setCommandList(List<String[]> commandsWithDescription) {
        // Stored by reference, and the caller's order is kept. Each entry is a two-element array
        // holding the command name and its one-line description.
        fValues.put(KEY_COMMAND_LIST, commandsWithDescription);
    }
    
    // ***************************************************************
    
    public Map<String,Object> getValues() {
        // Returns the internal map itself, so changes made by the caller affect this object.
        return fValues;
    }
    
}
