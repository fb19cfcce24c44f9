/*
 * Stand-in for TCF's org.eclipse.tcf.protocol.IToken, which no registry serves.
 */
package org.eclipse.tcf.protocol;

/**
 * Identifies one command on a channel, and with it the progress and result that answer it.
 */
public interface IToken {
}
