package com.belretec.shell.core.interfaces;

/**
 * A command group reference is used to nest command groups.
 */
public interface ICommandGroupReference {

    /**
     * The command set id.
     */
    public String getId();
    
    /**
     * The command set name.
     */
    public String getName();
    
    /**
     * The parent ID. Determines the position where the command group is used. 
     */
    public String getParentId();

    
    /**
     * The referenced command group id.
     */
    public String getGroupId();

}
