/*
 * Stand-in for TCF's org.eclipse.tcf.core.Command, which no registry serves. Written from its
 * callers: a command sent to a remote service, answered through done().
 */
package org.eclipse.tcf.core;

import java.util.Map;

import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IErrorReport;
import org.eclipse.tcf.protocol.IService;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.JSON;
import org.eclipse.tcf.protocol.Protocol;

/**
 * Sends the command when created. done() receives the decoded result sequence, or the error if
 * the command was rejected, could not be sent or its channel closed first.
 */
public abstract class Command implements IChannel.ICommandListener {

    public final IToken token;

    public Command(IChannel channel, IService service, String command, Object[] args) {
        IToken sent = null;
        try {
            sent = channel.sendCommand(service, command, JSON.toJSONSequence(args), this);
        } catch (final Exception e) {
            Protocol.invokeLater(() -> done(e, null));
        }
        token = sent;
    }

    public abstract void done(Exception error, Object[] args);

    @Override
    public void progress(IToken token, byte[] data) {
    }

    @Override
    public void result(IToken token, byte[] data) {
        Object[] args = null;
        Exception error = null;
        try {
            args = JSON.parseSequence(data);
        } catch (Exception e) {
            error = e;
        }
        done(error, args);
    }

    @Override
    public void terminated(IToken token, Exception error) {
        done(error, null);
    }

    /**
     * Turns the error attributes of a result into an exception, or null if there is no error.
     */
    public Exception toError(Object data) {
        if (!(data instanceof Map)) {
            return null;
        }
        Map<?, ?> attributes = (Map<?, ?>) data;
        Object code = attributes.get(IErrorReport.ERROR_CODE);
        return new ErrorReport(String.valueOf(attributes.get(IErrorReport.ERROR_FORMAT)),
            code instanceof Number ? ((Number) code).intValue() : 0);
    }
}
