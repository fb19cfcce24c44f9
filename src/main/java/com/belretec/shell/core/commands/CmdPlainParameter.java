package com.belretec.shell.core.commands;

/**
 * A plain parameter. This is a single value which must appear on a given
 * position in the command strings. There can be many parameters in a single
 * command.
 * 
 */
final class CmdPlainParameter extends CmdParameter
{
    private final String fName;
    private final boolean fRequired;
    private final boolean fAllowLeadingDash;

    CmdPlainParameter(String name, boolean required, String description, boolean allowLeadingDash)
    {
        super(description);
        fName = name;
        fRequired = required;
        fAllowLeadingDash = allowLeadingDash;
    }

    @Override
    public boolean isRequired()
    {
        return fRequired;
    }
    
    public boolean allowsLeadingDash()
    {
        return fAllowLeadingDash;
    }

    @Override
    public String getLabel(int options)
    {
        if ((options & 2) != 0 && !isRequired())
        {
            // Yields "[name]" for an optional parameter when bit 2 is set.
            return "[" + fName + "]";
        }
        return fName;
    }

    @Override
    protected MatchResult matchArguments(String[] arguments, int position, int max, boolean store)
    {
        // Holds one value only; once filled it declines, so the next plain parameter gets the next
        // positional argument.
        if (fValue != null) return null;
        
        final String argument = arguments[position];
        // Without leading dashes allowed, "-x" is left for the options to match.
        if (!fAllowLeadingDash && argument.startsWith("-")) return null;
        
        if (store)
        {
            setMatched();
            fValue = argument;
        }
        
        // Always consumes exactly one argument.
        return new MatchResult(this, position, 1);
    }
}
