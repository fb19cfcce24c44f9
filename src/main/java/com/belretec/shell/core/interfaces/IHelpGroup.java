package com.belretec.shell.core.interfaces;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Groups commands for help output only, separately from the command groups used for execution. A
 * command joins a help group by returning its ID from getHelpGroupId().
 */
public interface IHelpGroup extends IAdaptable {
    
    /**
     * The ID of the group, for example <tt>myengine.logs</tt>. 
     * <p>
     * Used in concert with {@link ICommand#getHelpGroupId()}.
     */
    public String getId();
    
    /**
     * The human readable name, for example <tt>Logs</tt>.
     * <p>
     * The name is not unique. A name may contain special characters like ',' or '.'
     */
    public String getLabel();
    
    /** 
     * The description, for example <tt>Logs of the engine</tt>.
     * <p>
     * May contain special characters like ',' or '.', but no new lines or multiple consecutive blanks (max match
     * for readability in single long line).
     */
    public String getDescription();

}
