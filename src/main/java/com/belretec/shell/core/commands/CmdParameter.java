package com.belretec.shell.core.commands;

public abstract class CmdParameter extends AbstractCmdParameter
{
    /**
     * The single value this parameter matches, available to subclasses but cleared before a new match.
     */
    protected String fValue;

    CmdParameter(String description)
    {
        super(description);
    }

    /**
     * Final so that no subclass can skip resetting fValue before the parent state is cleared.
     */
    @Override
    protected final void clear()
    {
        fValue = null;
        super.clear();
    }
    
    /**
     * Returns true, if a non-null value was set.
     */
    public final boolean hasValue()
    {
        // An empty string still counts as a value; only null does not.
        if (fValue != null) return true;
        return false;
    }
    
    /**
     * Returns the value or null.
     */
    public final String getValue() { return fValue; }
}
