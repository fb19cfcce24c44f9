package com.belretec.shell.core.interfaces;

import org.eclipse.core.runtime.IAdaptable;

/**
 * A named group of commands, nested through parent IDs. If usesHelpHandler() is false, help comes
 * from a default handler. If it is true, a custom handler is used, and getHelpHandler() may then
 * return null. containsCommand separates hidden commands from visible ones.
 */
public interface ICommandGroup extends IAdaptable {
    
    /**
     * Returns the command group ID.
     */
    public String getId();
    
    /**
     * Returns the command group name.
     */
    public String getName();
    
    /**
     * Returns aliases for group name.
     */
    public String[] getAliases();
    
    /**
     * Returns true if the command group should be hidden from the user.
     */
    public boolean isHidden();
    
    /**
     * Returns true if the command group is considered internal and
     * not intended to be used by a user interface.
     */
    public boolean isInternal();
    
    /**
     * Returns true if the command group is using a custom help handler
     * to generate its help.
     */
    public boolean usesHelpHandler();
    
    /**
     * Returns the help handler of the command group. May be null if the group
     * uses a custom help handler that cannot be found.
     */
    public ICommandGroupHelpHandler getHelpHandler();

    /**
     * Returns true whether the group contains at least one command; hidden
     * commands are only taken into account if includeHidden is true.
     */
    public boolean containsCommand(boolean includeHidden);
    
    /**
     * Returns an optional short description of the command group.
     */
    public String getDescription();
    
    /**
     * Returns the command group's optional detailed purpose. 
     */
    public String getPurpose();
    
    /**
     * Returns the parent command group ID.
     */
    public String getParentId();
    
    /**
     * Returns the fallback handler or null if the command group doesn't define one.
     */
    public ICommandGroupFallbackHandler getFallbackHandler();
    
    /**
     * Returns the full name, i.e. group names delimited with blank(s) 
     * and trailed by a blank, or an empty string if no group is found.
     */
    public String getFullName();
    
}
