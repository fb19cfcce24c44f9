package com.belretec.shell.core.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A vararg parameter, which combines multiple values
 * in a list. This kind of parameter can occur multiple
 * times or can have a dynamic number of values.
 * 
 */
public abstract class CmdVarargParameter extends AbstractCmdParameter
{
    /**
     * The list of values which must be appended to when matching.
     */
    protected final List<String> fValues = new ArrayList<String>();

    CmdVarargParameter(String description)
    {
        super(description);
    }

    @Override
    protected final void clear()
    {
        fValues.clear();
        super.clear();
    }
    
    /**
     * Returns the list of all values captured by this parameter.
     * Will always be non-null.
     */
    public final List<String> getValues()
    {
        // The view is read-only but live, so it reflects later matches and clears.
        return Collections.unmodifiableList(fValues);
    }
}
