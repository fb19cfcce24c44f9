package com.belretec.shell.core.commands;

/**
 * A catch-all for options, which doesn't declare the option fully, but at
 * least collects them, so that further processing can be done on them.
 * 
 */
final class CmdUnknownOptions extends CmdVarargParameter
{
    CmdUnknownOptions()
    {
        super("Other options with a leading dash.");
        // Kept out of the help page because it describes no concrete option.
        setExcludedFromHelp(true);
    }
    
    @Override
    public final boolean isRequired()
    {
        return false;
    }

    @Override
    public String getLabel(int options)
    {
        if ((options & 2) != 0 && !isRequired()) return "[<options>]";
        return "<options>";
    }

    @Override
    protected MatchResult matchArguments(String[] arguments, int position, int max, boolean store)
    {
        if (!arguments[position].startsWith("-")) return null;
        int consume = 1;
        
        // The next argument is taken as a value only if it exists and has no dash. "-x 5 -y"
        // consumes 2 at "-x", while "-x -y" consumes 1.
        if (max > 1 && !arguments[position+1].startsWith("-"))
        {
            consume++;
        }
        
        if (store)
        {
            setMatched();
            // Starts at 0, so both the option name and its value are stored.
            for (int i = 0; i < consume; i++)
            {
                fValues.add(arguments[position+i]);
            }
        }
        
        return new MatchResult(this, position, consume);
    }

}
