/*
 * Collects flags, options and multi options so that at most one of them can be selected per parse.
 * Matching tries each member in insertion order; the first member that matches decides the result.
 * That result is re-wrapped so that it names the group, and when storing it records which member
 * was chosen. The selection is reset by clear along with every member. Usage labels join the
 * members with "|" and, depending on the option bits, wrap them in brackets or braces.
 */
package com.belretec.shell.core.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of options. This may be required or not. You can specify multiple
 * options in this group with at most one of them selected.
 * 
 */
@SuppressWarnings("javadoc")
public class CmdOptionGroup extends AbstractCmdParameter
{
    private final boolean fRequired;
    private final List<AbstractCmdParameter> fOptions = new ArrayList<AbstractCmdParameter>();
    /**
     * Null until a stored match happens; it is reset by clear.
     */
    private AbstractCmdParameter fSelected;

    CmdOptionGroup(boolean required, String description)
    {
        super(description);
        fRequired = required;
    }
    
    @Override
    public boolean isRequired()
    {
        return fRequired;
    }
    
    @Override
    String getLabel(int options)
    {
        // -1: no delimiters, 0: optional brackets, 1: group braces
        int delim = -1;
        
        // Optional brackets take precedence over group braces: with options 6, an optional group
        // gets "[" and a required one gets "{". With options 0 no delimiters are added.
        if ((options & 2) != 0 && !isRequired())
        {
            delim = 0;
        }
        if ((options & 4) != 0 && delim == -1)
        {
            delim = 1;
        }
        
        StringBuilder buf = new StringBuilder();
        if (delim >= 0) buf.append(delim == 0 ? '[' : '{');
        
        boolean first = true;
        for (AbstractCmdParameter option: fOptions)
        {
            if (option.isExcludedFromHelp()) continue;
            if (!first) buf.append('|');
            // Option 1 keeps member aliases out of the combined label.
            buf.append(option.getLabel(1));
            first = false;
        }
        
        if (delim >= 0) buf.append(delim == 0 ? ']' : '}');
        return buf.toString();
    }

    @Override
    protected void clear()
    {
        fSelected = null;
        for (AbstractCmdParameter option: fOptions)
        {
            option.clear();
        }
        super.clear();
    }

    @Override
    protected MatchResult matchArguments(String[] arguments, int position, int maxAllowed, boolean store)
    {
        for (AbstractCmdParameter option: fOptions)
        {
            // Members receive the same position and limit, so whichever member matches first
            // defines how many arguments the group consumes.
            final MatchResult result = option.matchArguments(arguments, position, maxAllowed, store);
            if (result != null)
            {
                // The member's error is re-reported under the group so that the caller sees the
                // group as the failing parameter.
                if (result.fError != null) return new MatchResult(this, result.fError);
                
                // Matching the already selected member again is allowed, for example a repeated
                // multi option. A different member after a selection produces an error listing all
                // members.
                if (fSelected != null && option != fSelected)
                {
                    return new MatchResult(this, "Only one of the options is allowed: " + getLabel(0));
                }
                
                if (store)
                {
                    // A match without store leaves the selection unchanged, so a trial match does
                    // not commit the group to a member.
                    fSelected = option;
                    setMatched();
                }
                
                return new MatchResult(this, result.fPosition, result.fArgsConsumed);
            }
        }
        
        return null;
    }

    @Override
    protected boolean trackArguments(String[] arguments, int position, int count)
    {
        // The selected member gets the first chance to claim the arguments before the inherited
        // handling runs.
        if (fSelected != null && fSelected.trackArguments(arguments, position, count))
        {
            return true;
        }
        return super.trackArguments(arguments, position, count);
    }
    
    public CmdFlag flag(String name, String description)
    {
        final CmdFlag flag = new CmdFlag(name, description);
        fOptions.add(flag);
        return flag;
    }
    
    /**
     * Options added to a group are always created as not required, because the group's own flag
     * decides whether something must be given.
     */
    public CmdOption option(String name, String placeholder, String description)
    {
        final CmdOption option = new CmdOption(name, placeholder, false, description);
        fOptions.add(option);
        return option;
    }
    
    public CmdMultiOption multiOption(String name, String placeholder, String description)
    {
        final CmdMultiOption option = new CmdMultiOption(name, placeholder, false, description);
        fOptions.add(option);
        return option;
    }

    public AbstractCmdParameter getSelectedOption() { return fSelected; }
    
    public String getSelectedOptionName()
    {
        // Returns null when nothing is selected and also when the selection is a multi option.
        if (fSelected instanceof CmdFlag) return ((CmdFlag) fSelected).getName();
        if (fSelected instanceof CmdOption) return ((CmdOption) fSelected).getOptionName();
        return null;
    }
 
    public Iterable<AbstractCmdParameter> getOptions()
    {
        return Collections.unmodifiableList(fOptions);
    }
}
