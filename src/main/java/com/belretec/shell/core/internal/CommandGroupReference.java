package com.belretec.shell.core.internal;

import com.belretec.shell.core.interfaces.ICommandGroupReference;

import org.eclipse.core.runtime.Assert;

/**
 * Places an existing command group under another parent without redefining it. Equality and hash
 * use the reference's own ID only, not the referenced group ID.
 */
public class CommandGroupReference implements ICommandGroupReference {

    /** The command set id, e.g. <tt>myapp.mygroup</tt>. */
    private final String fId;

    /** The command set name. */
    private final String fName;

    /** The parent ID. */
    private final String fParentId;
    
    /** The referenced command group ID, e.g. <tt>myapp.mygroup</tt>. */
    private final String fGroupId;

    /** 
     * Creates an instance using the specified properties.
     * @param theId The command set id, e.g. <tt>myengine</tt>.
     * @param theName The command set name, e.g. <tt>myengine-commands</tt>.
     * @param parentId The parent group ID. e.g. <tt>myengine.parent</tt>.
     * @param groupId The referenced command group id.
     */
    public CommandGroupReference(String theId, String theName, String parentId, String groupId) {
        super();
        Assert.isNotNull(theId);
        Assert.isNotNull(theName);
        // Unlike CommandGroup, a reference must always have a parent.
        Assert.isNotNull(parentId);
        Assert.isNotNull(groupId);
        fId = theId;
        fName = theName;
        fParentId = parentId;
        fGroupId = groupId;
    }
    
    public String getId() {
        return fId;
    }
    /** Returns the command set name. */
    public String getName() {
        return fName;
    }
    public String getParentId() {
        return fParentId;
    }
    public String getGroupId() {
        return fGroupId;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return fId.hashCode();
    }
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CommandGroupReference) {
            return fId.equals(((CommandGroupReference) obj).fId);
        }
        // Objects of other types fall back to identity equality.
        return super.equals(obj);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(getClass().getSimpleName()); 
        b.append(": "); //$NON-NLS-1$
        b.append(getName());
        b.append(" ("); //$NON-NLS-1$
        b.append(getId());
        b.append(")"); //$NON-NLS-1$
        return b.toString();
    }
}
