/*
 * Runs the command server service on the local side of a TCF channel. The constructor registers
 * the CommandServer for incoming commands, a channel listener, and an event listener for "input"
 * events, which go to the IPC processor thread. The channel listener gets a shell service when the
 * channel opens and, when it closes, undoes every registration and disposes of that service. A
 * static counter tracks instances not yet closed, and the IPC busy state is reset when the last
 * one closes. The proxy-only methods throw Error on this side.
 */
package com.belretec.shell.core.internal.tcf;

import com.belretec.shell.core.interfaces.ICommandServerService;
import com.belretec.shell.core.interfaces.IShellService;
import com.belretec.shell.core.internal.tcf.logging.ChannelTraceListenerManager;
import com.belretec.shell.core.ipc.IPC;
import com.belretec.shell.core.service.ShellServiceManager;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.tcf.core.AbstractChannel;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.JSON;

public final class CommandServerService implements ICommandServerService {

	/**
	 * Shared by all instances; it is raised in the constructor and lowered when the channel
	 * closes.
	 */
	static int fgInstanceCount = 0;
	
	final AbstractChannel channel;
	final CommandServer commandServer;
	IShellService shellService = null;
	IChannel.IEventListener eventListener = null;
	
	public CommandServerService(AbstractChannel channel) {
		Assert.isNotNull(channel);
		fgInstanceCount++;
		this.channel = channel;
		this.commandServer = new CommandServer(this);
		// Registered right away, so commands reach the CommandServer as soon as the channel
		// delivers them.
		this.channel.addCommandServer(this, this.commandServer);
		this.channel.addChannelListener(new IChannel.IChannelListener() {
			public void onChannelOpened() {
				ChannelTraceListenerManager.getInstance().onChannelOpened(channel);
				// Until the channel opens, and again after it closes, getShellService returns
				// null.
				shellService = ShellServiceManager.getInstance().getService(channel);
				Assert.isNotNull(shellService);
			}
			public void onChannelClosed(Throwable error) {
				channel.removeChannelListener(this);
				// Every registration made in the constructor is undone, so the closed channel no
				// longer calls into this service.
				channel.removeEventListener(CommandServerService.this, eventListener);
				channel.removeCommandServer(CommandServerService.this, commandServer);
				ChannelTraceListenerManager.getInstance().onChannelClosed(channel);
				if (shellService != null) {
					ShellServiceManager.getInstance().disposeService(shellService);
					shellService = null;
				}
				// Only the last instance to close resets the busy state.
				if (--fgInstanceCount == 0) {
					IPC.getInstance().resetBusy();
				}
			}
			@SuppressWarnings("unused")
			public void congestionLevel(int level) {
			}
		});
		// Set before onChannelClosed can run, which reads this field when the channel closes.
		eventListener = new IChannel.IEventListener() {

			public void event(String type, byte[] data) {
				if ("input".equals(type)) {
					try {
						final Object[] args = JSON.parseSequence(data);
						// The event payload is [message, data], and either part may be missing;
						// other event types and unreadable payloads are ignored.
						final String eventMessage = (args != null && args.length > 0) ? (String) args[0] : null;
						final Object eventData = (args != null && args.length > 1) ? args[1] : null;
						IPC.getInstance().getProcessorThread().onInputEvent(channel, eventMessage, eventData);
					} catch (IOException e) {
						// error reading input arguments, just ignore the event
					}
				}
			}
			
		};
		this.channel.addEventListener(this, eventListener);
	}
	
	public String getName() {
		return NAME;
	}
	
	public IChannel getChannel() {
		return channel;
	}
	
	// Local peer only
	public IShellService getShellService() {
		return shellService;
	}
	
	//
	// The following methods are available on the proxy side only.
	//
	
	public IToken getCapabilities(final DoneGetCapabilities done) {
		throw new Error("Command server: get capabilities cannot be done on local peer");
	}
	
	public IToken execute(final String[] cmdarray, final Map<String, String> execCtx, final DoneExecute done) {
		throw new Error("Command server: execute cannot be done on local peer");
	}
	
	public void addListener(final ICommandServerService.CommandServerServiceListener listener) {
		throw new Error("Command server: add listener cannot be done on local peer");
	}
	
	public void removeListener(final ICommandServerService.CommandServerServiceListener listener) {
		throw new Error("Command server: remove listener cannot be done on local peer");
	}
	
}
