package com.belretec.shell.core.commands;

import com.belretec.shell.core.nls.Messages;

import java.text.MessageFormat;

/**
 * A multiple option. This is a parameter that is always specified homogenously:
 * 
 * -do foo -do goo -do boo
 * 
 * You can add many options.
 * 
 */
public final class CmdMultiOption extends CmdVarargParameter
{
    private final String fName;
    private final String fPlaceHolder;
    private final boolean fRequired;
    private String fAlias;
    private boolean fAliasInHelp;

    CmdMultiOption(String name, String placeholder, boolean required, String description)
    {
        super(description);
        fName = name;
        fPlaceHolder = placeholder;
        fRequired = required;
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
     * Adds an alias for this option, which is invisible on the help page.
     */
    public void setHiddenAlias(String alias)
    {
        fAlias = alias;
        fAliasInHelp = false;
    }
    
    @Override
    public final boolean isRequired()
    {
        return fRequired;
    }

    @Override
    public String getLabel(int options)
    {
        // Bit 2 of options brackets the label only when the option is not required, and bit 1
        // hides the alias. For example, an optional "-do" with alias "-d" gives "[-do, -d <x>]".
        boolean opt = (options & 2) != 0 && !isRequired();
        boolean alias = (options & 1) == 0 && fAlias != null && fAliasInHelp;
        
        StringBuilder buf = new StringBuilder();
        if (opt) buf.append('[');
        buf.append(fName);
        if (alias && fAlias != null) buf.append(", ").append(fAlias);
        buf.append(' ').append(fPlaceHolder);
        if (opt) buf.append(']');
        return buf.toString();
    }

    @Override
    protected MatchResult matchArguments(String[] arguments, int position, int max, boolean store)
    {
        String arg = arguments[position];
        // A null alias never matches, because equals(null) is false.
        if (!arg.equals(fName) && !arg.equals(fAlias)) return null;
        // max counts the arguments left from position on, so below 2 the name has no value after
        // it.
        if (max < 2) return new MatchResult(this, MessageFormat.format(Messages.CmdOption_error_missingArg, arg));
        
        // With store false this is a dry run that only reports how much would be consumed.
        if (store)
        {
            setMatched();
            // Each occurrence appends, so "-do foo -do goo" yields [foo, goo].
            fValues.add(arguments[position+1]);
        }
        
        return new MatchResult(this, position, 2);
    }

}
