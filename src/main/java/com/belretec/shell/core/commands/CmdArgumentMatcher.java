package com.belretec.shell.core.commands;

import com.belretec.shell.core.nls.Messages;

import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * A matcher for arbitrary arguments. From its position it takes the arguments that match the
 * pattern, at most max of them in all. Fewer than min is an error.
 * 
 */
final class CmdArgumentMatcher extends CmdVarargParameter
{
    private final Pattern fPattern;
    private final String fPlaceholder;
    private final int fMin;
    private final int fMax;

    CmdArgumentMatcher(Pattern pattern, String placeholder, int min, int max, String description)
    {
        super(description);
        fPattern = pattern;
        fPlaceholder = placeholder;
        fMin = min;
        fMax = max;
    }

    @Override
    public boolean isRequired()
    {
        return fMin > 0;
    }

    @Override
    public String getLabel(int options)
    {
        if ((options & 2) != 0 && !isRequired()) return "[" + fPlaceholder + "]";
        return fPlaceholder;
    }

    @Override
    protected MatchResult matchArguments(String[] arguments, int position, int max, boolean store)
    {
        // Takes the run of matching arguments, limited by what is left of the command line and
        // by what this matcher may still hold.
        int limit = Math.min(max, fMax - fValues.size());
        int consume = 0;
        while (consume < limit && fPattern.matcher(arguments[position + consume]).matches())
        {
            consume++;
        }
        if (consume == 0) return null;

        if (store)
        {
            setMatched();
            for (int i = 0; i < consume; i++)
            {
                fValues.add(arguments[position + i]);
            }
        }

        return new MatchResult(this, position, consume);
    }

    @Override
    String validate()
    {
        if (fValues.size() < fMin)
        {
            return MessageFormat.format(Messages.CmdVarargParameter_errorMissingArgs, getLabel(0), fMin);
        }
        return null;
    }
}
