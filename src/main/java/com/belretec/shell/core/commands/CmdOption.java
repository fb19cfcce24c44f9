/*
 * Defines a command-line option made of a name followed by exactly one value, such as "-s server",
 * with an optional alias. Matching checks the argument at the given position against the name or
 * alias, then either reports a missing value or stores the following argument into the inherited
 * single value and consumes two arguments. Labels for help and usage text are built from the name,
 * the visible alias and the placeholder.
 */
package com.belretec.shell.core.commands;

import com.belretec.shell.core.nls.Messages;

import java.text.MessageFormat;

/**
 * An option. This is a parameter with a value:
 * 
 * -do foo
 * 
 */
public final class CmdOption extends CmdParameter
{
    /**
     * The token that must appear literally on the command line; it is also the first part of the
     * label.
     */
    private final String fName;
    private final String fPlaceHolder;
    private final boolean fRequired;
    /**
     * Stays null until an alias is set, so matching and labels ignore it until then.
     */
    private String fAlias;
    private boolean fAliasInHelp;

    CmdOption(String name, String placeholder, boolean required, String description)
    {
        super(description);
        fName = name;
        fPlaceHolder = placeholder;
        fRequired = required;
    }

    @Override
    public final boolean isRequired()
    {
        return fRequired;
    }

    public final String getOptionName()
    {
        return fName;
    }

    /**
     * Adds an alias for this option, which is displayed on the help page.
     */
    public void setAlias(String alias)
    {
        fAlias = alias;
        fAliasInHelp = true;
    }
    
    /**
     * Adds an alias for this option, which is not displayed on the help page.
     */
    public void setHiddenAlias(String alias)
    {
        fAlias = alias;
        fAliasInHelp = false;
    }
    
    @Override
    public String getLabel(int options)
    {
        // Bit 2 asks for brackets around optional parameters, and bit 1 suppresses the alias. With
        // name "-s", alias "--server", placeholder "<server>" and options 2 on a non-required
        // option, the label is "[-s, --server <server>]"; with options 1 it is "-s <server>".
        boolean opt = (options & 2) != 0 && !isRequired();
        boolean alias = (options & 1) == 0 && fAlias != null && fAliasInHelp;
        
        StringBuilder buf = new StringBuilder();
        if (opt) buf.append('[');
        buf.append(fName);
        if (alias && fAlias != null)
        {
            buf.append(", ").append(fAlias);
        }
        
        buf.append(' ').append(fPlaceHolder);
        if (opt) buf.append(']');
        return buf.toString();
    }

    @Override
    protected MatchResult matchArguments(String[] arguments, int position, int max, boolean store)
    {
        String arg = arguments[position];
        // Returning null means this parameter does not apply here. When no alias is set,
        // equals(null) is false, so only the name can match.
        if (!arg.equals(fName) && !arg.equals(fAlias)) return null;
        // Fewer than two available arguments means nothing follows the name, so an error result is
        // returned and nothing is stored.
        if (max < 2) return new MatchResult(this, MessageFormat.format(Messages.CmdOption_error_missingArg, arg));
        
        if (store)
        {
            setMatched();
            // Each stored match overwrites the value, so when the option appears more than once
            // the last stored value wins.
            fValue = arguments[position+1];
        }
        
        return new MatchResult(this, position, 2);
    }

}
