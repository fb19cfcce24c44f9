package com.belretec.shell.core.commands;

/**
 * The result of matching arguments against a parameter: either an error
 * message, or the position and the number of arguments consumed.
 * 
 */
class MatchResult
{
    final AbstractCmdParameter fParameter;
    final int fArgsConsumed;
    final int fPosition;
    final String fError;

    /**
     * Error results carry position -1 and consume nothing, so check fError before using the
     * counts.
     */
    public MatchResult(AbstractCmdParameter parameter, String error)
    {
        fParameter = parameter;
        fError = error;
        fPosition = -1;
        fArgsConsumed = 0;
    }
    
    public MatchResult(AbstractCmdParameter parameter, int position, int argsConsumed)
    {
        fParameter = parameter;
        // A successful result never has an error, and fError is null exactly when the match
        // succeeded.
        fError = null;
        fPosition = position;
        fArgsConsumed = argsConsumed;
    }

}
