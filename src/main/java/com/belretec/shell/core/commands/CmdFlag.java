package com.belretec.shell.core.commands;

/**
 * A flag. This is a parameter without a value:
 * 
 * -force
 * 
 * A command asks isMatched() whether it was given.
 */
public final class CmdFlag extends AbstractCmdParameter
{
    private final String fName;

    CmdFlag(String name, String description)
    {
        super(description);
        fName = name;
    }

    @Override
    public boolean isRequired()
    {
        return false;
    }

    public String getName()
    {
        return fName;
    }

    @Override
    public String getLabel(int options)
    {
        if ((options & 2) != 0) return "[" + fName + "]";
        return fName;
    }

    @Override
    protected MatchResult matchArguments(String[] arguments, int position, int max, boolean store)
    {
        // Only the exact name matches, and it consumes that one argument.
        if (!arguments[position].equals(fName)) return null;

        if (store)
        {
            setMatched();
        }

        return new MatchResult(this, position, 1);
    }
}
