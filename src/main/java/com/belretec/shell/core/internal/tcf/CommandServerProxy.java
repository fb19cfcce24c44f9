/*
 * Acts as the client side of the command server service over a TCF channel. getCapabilities and
 * execute each send a command and return its token, and the done callback unpacks the [error,
 * result] reply for the caller's callback. addListener turns channel events into listener calls
 * and keeps a map from each listener to its channel listener, so removeListener can unregister the
 * right one.
 */
package com.belretec.shell.core.internal.tcf;

import com.belretec.shell.core.interfaces.ICommandServerService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Platform;
import org.eclipse.tcf.core.Command;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.JSON;

public class CommandServerProxy implements ICommandServerService {

	final IChannel channel;
	/**
	 * Maps each caller's listener to the channel listener that wraps it.
	 */
	private final Map<ICommandServerService.CommandServerServiceListener, IChannel.IEventListener> listeners = new HashMap<ICommandServerService.CommandServerServiceListener, IChannel.IEventListener>();
	
	public CommandServerProxy(IChannel channel) {
		Assert.isNotNull(channel);
		this.channel = channel;
	}
	
	public String getName() {
		return NAME;
	}
	
	public IToken getCapabilities(final DoneGetCapabilities done) {
		// A null argument list sends the command with no arguments.
		return new Command(channel, this, "getCapabilities", null) {

			public void done(Exception error, Object[] args) {
				Map<String, Object> properties = null;
				if (error == null) {
					// On a transport error the reply is not unpacked and the callback receives
					// null properties; otherwise the reply must have two elements, and toError
					// turns the error attributes into an exception.
					Assert.isTrue(args.length == 2);
					error = toError(args[0]);
					if (args[1] != null) {
						properties = (Map<String, Object>) args[1];
					}
				}
				done.doneGetCapabilities(token, error, properties);
			}
			
		}.token;
	}
	
	public IToken execute(final String[] cmdarray, final Map<String, String> execCtx, final DoneExecute done) {
		// The word array and the context map arrive at the server as its first and second
		// arguments; a null context is allowed.
		return new Command(channel, this, "execute", new Object[] { cmdarray, execCtx }) {

			public void done(Exception error, Object[] args) {
				Object result = null;
				if (error == null) {
					Assert.isTrue(args.length == 2);
					error = toError(args[0]);
					result = args[1];
				}
				done.doneExecute(token, error, result);
			}
			
		}.token;
	}
	
	public void addListener(final ICommandServerService.CommandServerServiceListener listener) {
		Assert.isNotNull(listener);
		IChannel.IEventListener l = new IChannel.IEventListener() {

			public void event(String type, byte[] data) {
				try {
					if (type.equals("commandListChanged")) {
						listener.commandListChanged();
					}
					else if (type.equals("echo")) {
						final Object[] args = JSON.parseSequence(data);
						// The echo text is the only element of the sequence, and it must be a
						// non-null string.
						Assert.isTrue(args.length == 1);
						// The echo text is the only element of the event's sequence.
						final String text = (String) args[0];
						Assert.isNotNull(text);
						listener.echo(text);
					}
					else if (type.equals("timing")) {
						// The sequence is [label, time, elapsed].
						final Object[] args = JSON.parseSequence(data);
						Assert.isTrue(args.length == 3);
						// Elapsed is read as an int, matching the int sent by the shell service.
						listener.timing((String) args[0], ((Number) args[1]).longValue(), ((Number) args[2]).intValue());
					}
					else throw new IOException("Command server service: unknown event: " + type);
				}
				catch (Throwable x) {
					if (Platform.inDebugMode()) {
						x.printStackTrace();
					}
				}
			}
		};
		channel.addEventListener(this, l);
		listeners.put(listener, l);
	}
	
	public void removeListener(final ICommandServerService.CommandServerServiceListener listener) {
		Assert.isNotNull(listener);
		final IChannel.IEventListener l = listeners.remove(listener);
		if (l != null) {
			channel.removeEventListener(this, l);
		}
	}
	
}
