/*
 * Sends progress updates and echo and timing messages from the local shell side back over a TCF
 * channel. Each public method checks its arguments at once, then wraps the send in a Runnable that
 * runs right away on the TCF dispatch thread or is queued with Protocol.invokeLater from any other
 * thread. Each Runnable drops the message if the channel is no longer open, and terminates the
 * channel if the send fails. Progress is tied to a command token and encoded as "start##",
 * "work##" or "stop##" strings, while echo and timing go out as events of the local command server
 * service.
 */
package com.belretec.shell.core.internal.service;

import com.belretec.shell.core.interfaces.ICommandServerService;
import com.belretec.shell.core.interfaces.IShellService;

import java.io.IOException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.tcf.core.AbstractChannel;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IService;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.JSON;
import org.eclipse.tcf.protocol.Protocol;

public class ShellService extends PlatformObject implements IShellService {

	/**
	 * Shared by every Runnable below; it is only used from the dispatch thread.
	 */
	final AbstractChannel channel;
	private final boolean printTiming;

	public ShellService(AbstractChannel channel) {
		// Read once at construction and true only when the variable is set and parses as "true",
		// ignoring case, so timing() is a no-op otherwise.
		this.printTiming = System.getenv("WIND_WRTOOL_PRINT_TIMING") != null && Boolean.parseBoolean(System.getenv("WIND_WRTOOL_PRINT_TIMING"));
		Assert.isNotNull(channel);
		this.channel = channel;
	}
	
	public final AbstractChannel getChannel() {
		return channel;
	}
	
	/**
	 * The text is sent as is, with no start, work or stop prefix.
	 */
	public void progress(final IToken token, final String progress) {
		Assert.isNotNull(token);
		Assert.isNotNull(progress);
		final Runnable runnable = new Runnable() {
			
			public void run() {
				// A message queued before the channel closed is silently discarded here instead of
				// being sent on a closing channel.
				if (channel.getState() != IChannel.STATE_OPEN) return;
				try {
					channel.sendProgress(token, JSON.toJSONSequence(new Object[] { progress }));
				} catch (IOException e) {
					channel.terminate(e);
				}				
			}
		};
		// On the dispatch thread the message is sent at once; from any other thread it is queued,
		// since channel calls must happen on the dispatch thread.
		if (Protocol.isDispatchThread()) runnable.run();
		else Protocol.invokeLater(runnable);
	}
	
	public void echo(final String text) {
		Assert.isNotNull(text);
		
		final Runnable runnable = new Runnable() {
			
			public void run() {
				if (channel.getState() != IChannel.STATE_OPEN) return;
				try {
					// The event is sent as coming from the command server service registered
					// locally on the channel, so the proxy's listeners on the other side receive
					// it; the assert fails if no such service is registered.
					final IService service = channel.getLocalService(ICommandServerService.NAME);
					Assert.isNotNull(service);
					channel.sendEvent(service, "echo", JSON.toJSONSequence(new Object[] { text }));
				} catch (IOException e) {
					channel.terminate(e);
				}				
			}
		};
		if (Protocol.isDispatchThread()) runnable.run();
		else Protocol.invokeLater(runnable);
	}
	
	public void startProgress(final IToken token, final String progress, final int amount) {
		Assert.isNotNull(token);
		Assert.isNotNull(progress);
		final Runnable runnable = new Runnable() {
			
			public void run() {
				if (channel.getState() != IChannel.STATE_OPEN) return;
				// For progress "Build" and amount 10 the payload is "start##Build##10".
				final String str = "start##" + progress + "##" + amount;
				try {
					channel.sendProgress(token, JSON.toJSONSequence(new Object[] { str }));
				} catch (IOException e) {
					channel.terminate(e);
				}				
			}
		};
		if (Protocol.isDispatchThread()) runnable.run();
		else Protocol.invokeLater(runnable);
	}
	
	public void workProgress(final IToken token, final int amount) {
		Assert.isNotNull(token);
		final Runnable runnable = new Runnable() {
			
			public void run() {
				if (channel.getState() != IChannel.STATE_OPEN) return;
				// For amount 3 the payload is "work##3".
				final String str = "work##" + amount;
				try {
					channel.sendProgress(token, JSON.toJSONSequence(new Object[] { str }));
				} catch (IOException e) {
					channel.terminate(e);
				}				
			}
		};
		if (Protocol.isDispatchThread()) runnable.run();
		else Protocol.invokeLater(runnable);
	}
	
	public void stopProgress(final IToken token) {
		Assert.isNotNull(token);
		final Runnable runnable = new Runnable() {
			
			public void run() {
				if (channel.getState() != IChannel.STATE_OPEN) return;
				try {
					channel.sendProgress(token, JSON.toJSONSequence(new Object[] { "stop##" }));
				} catch (IOException e) {
					channel.terminate(e);
				}				
			}
		};
		if (Protocol.isDispatchThread()) runnable.run();
		else Protocol.invokeLater(runnable);
	}

	public void timing(final String message, final long time, final long elapsed) {
		Assert.isNotNull(message);
		// Checked before any Runnable is built, so timing costs nothing when disabled.
		if (!printTiming) return;
		final Runnable runnable = new Runnable() {
			public void run() {
				if (channel.getState() != IChannel.STATE_OPEN) return;
				try {
					final IService service = channel.getLocalService(ICommandServerService.NAME);
					Assert.isNotNull(service);
					// Negative values are clamped to 0 before sending, and elapsed goes out as an
					// int; for example, time -1 and elapsed 250 are sent as 0 and 250.
					channel.sendEvent(service, "timing", JSON.toJSONSequence(new Object[] { message, time >= 0 ? time : 0, (int) (elapsed >= 0 ? elapsed : 0) }));
				} catch (IOException e) {
					channel.terminate(e);
				}
			}
		};
		if (Protocol.isDispatchThread()) runnable.run();
		else Protocol.invokeLater(runnable);
	}
	
}
