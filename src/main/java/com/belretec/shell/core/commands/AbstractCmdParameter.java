package com.belretec.shell.core.commands;

import com.belretec.shell.core.nls.Messages;

import java.text.MessageFormat;

/**
 * Superclass of all command parameters. A parameter matches arguments of the command line,
 * remembers whether it did, and validates itself once all arguments are parsed.
 */
public abstract class AbstractCmdParameter
{
    private final String fDescription;
    private boolean fMatched;
    private boolean fExcludedFromHelp;

    AbstractCmdParameter(String description)
    {
        fDescription = description;
    }

    /**
     * Returns true if the command line must give this parameter.
     */
    public abstract boolean isRequired();

    /**
     * Returns the label shown in help and error texts. Bit 1 of options leaves out aliases, bit 2
     * brackets an optional parameter and bit 4 braces a group.
     */
    abstract String getLabel(int options);

    /**
     * Tries to match the arguments from position on, looking at no more than max of them.
     * Returns null if the parameter does not match there, a result with an error if it matches
     * but is malformed, or else the number of arguments it consumes. Only with store set does
     * the parameter keep the values.
     */
    protected abstract MatchResult matchArguments(String[] arguments, int position, int max, boolean store);

    /**
     * Forgets the previous match, before a new command line is parsed.
     */
    protected void clear()
    {
        fMatched = false;
    }

    /**
     * Records that the parameter was given on the command line.
     */
    protected void setMatched()
    {
        fMatched = true;
    }

    /**
     * Returns true if the parameter was given on the last parsed command line.
     */
    public boolean isMatched()
    {
        return fMatched;
    }

    /**
     * Hook called for each match in command-line order, with the position and count of the
     * arguments the parameter consumed. Returns true if the parameter kept track of them; by
     * default it keeps nothing.
     */
    protected boolean trackArguments(String[] arguments, int position, int count)
    {
        return false;
    }

    /**
     * Returns null if the parameter is valid after parsing, or else the error text.
     */
    String validate()
    {
        if (isRequired() && !fMatched)
        {
            return MessageFormat.format(Messages.AbstractCmdParameter_error_missingArg, getLabel(0));
        }
        return null;
    }

    public String getDescription()
    {
        return fDescription;
    }

    public boolean isExcludedFromHelp()
    {
        return fExcludedFromHelp;
    }

    public void setExcludedFromHelp(boolean excluded)
    {
        fExcludedFromHelp = excluded;
    }
}
