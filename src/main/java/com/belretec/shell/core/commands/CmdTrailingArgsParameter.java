/*
 * Takes a marker argument and swallows every argument that follows it, up to the end of the array,
 * as its values. The marker itself is not stored, and the parameter is never required.
 */
package com.belretec.shell.core.commands;

final class CmdTrailingArgsParameter extends CmdVarargParameter
{
    private final String fMarker;
    private final String fPlaceholder;

    CmdTrailingArgsParameter(String marker, String placeholder, String description)
    {
        super(description);
        fMarker = marker;
        fPlaceholder = placeholder;
    }
    
    @Override
    public final boolean isRequired()
    {
        return false;
    }

    @Override
    public String getLabel(int options)
    {
        boolean opt = (options & 2) != 0 && !isRequired();
        
        StringBuilder buf = new StringBuilder();
        if (opt) buf.append('[');
        buf.append(fMarker).append(' ').append(fPlaceholder);
        if (opt) buf.append(']');
        return buf.toString();
    }

    @Override
    protected MatchResult matchArguments(String[] arguments, int position, int max, boolean store)
    {
        // Only the marker can start a match; any other argument returns null.
        if (!arguments[position].equals(fMarker)) return null;
        
        // Uses the full array length rather than max, so the marker and everything after it are
        // consumed. For a marker at position 3 of 6 arguments, consume is 3.
        int consume = arguments.length - position;
        
        if (store)
        {
            setMatched();
            // Starts at 1 to skip the marker, so only the arguments after it become values.
            for (int i = 1; i < consume; i++)
            {
                fValues.add(arguments[position+i]);
            }
        }
        
        return new MatchResult(this, position, consume);
    }

}
