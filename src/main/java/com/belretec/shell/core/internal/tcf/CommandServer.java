/*
 * Serves the "getCapabilities" and "execute" commands that arrive on a TCF channel, always on the
 * dispatch thread. Raw bytes are parsed as a JSON sequence and routed by name; any other name is
 * rejected, and any failure while parsing or handling terminates the channel. For "execute", the
 * argument words are matched against ShellServiceManager one level at a time, descending through
 * command groups until a command is found. If none is found, the fallback handlers of the matched
 * groups are tried, deepest first, and otherwise an error report explains what was missing. A
 * found command runs on the IPC processor thread, and its result is brought back to the dispatch
 * thread to send the reply. The IPC busy flag is set when a request starts and cleared once its
 * reply is sent.
 */
package com.belretec.shell.core.internal.tcf;

import com.belretec.shell.core.activator.CoreBundleActivator;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.interfaces.ICommandGroupFallbackHandler;
import com.belretec.shell.core.interfaces.ICommandServerService;
import com.belretec.shell.core.internal.commands.FallbackHandlerCommand;
import com.belretec.shell.core.ipc.IPC;
import com.belretec.shell.core.nls.Messages;
import com.belretec.shell.core.service.ShellServiceManager;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.eclipse.tcf.core.ErrorReport;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IErrorReport;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.JSON;
import org.eclipse.tcf.protocol.Protocol;
import org.osgi.framework.Bundle;

/**
 * Implementation of the server side for command service commands.
 */
public final class CommandServer implements IChannel.ICommandServer {

	/**
	 * Gives access to the channel and to the shell service passed to commands.
	 */
	final CommandServerService service;

	public CommandServer(CommandServerService service) {
		Assert.isNotNull(service);
		this.service = service;
	}
	
	/**
	 * Return the command service this server is related to.
	 * @return The corresponding command service.
	 */
	protected CommandServerService getService() {
		return service;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.tcf.protocol.IChannel#ICommandServer#command(org.eclipse.tcf.protocol.IToken, java.lang.String, byte[])
	 */
	public void command(final IToken token, final String name, final byte[] data) {
		// A payload that cannot be parsed terminates the channel instead of producing an error
		// reply.
		Assert.isTrue(Protocol.isDispatchThread(), "Illegal Thread Access");
		try {
			command(token, name, JSON.parseSequence(data));
		}
		catch (final Exception e) {
			service.getChannel().terminate(e);
		}
	}
	
	private void command(final IToken token, final String name, final Object[] args) {
		Assert.isTrue(Protocol.isDispatchThread(), "Illegal Thread Access");
		try {
			// Each reply is the sequence [error attributes, result].
			if ("getCapabilities".equals(name)) {
				getCapabilities(token, args);
			} else if ("execute".equals(name)) {
				executeCommand(token, args);
			} else service.getChannel().rejectCommand(token);
		} catch (final Throwable e) {
			// Any Throwable, assertion errors included, terminates the channel, and the token then
			// gets no normal reply.
			service.getChannel().terminate(e);
		}
	}
	
	@SuppressWarnings("unused")
	public void getCapabilities(final IToken token, final Object[] args) throws IOException {
		// Cleared again only after the reply is sent; an IOException from sendResult propagates to
		// command(), which terminates the channel.
		IPC.getInstance().setBusy(true);
		// Return the platform specific properties
		final Map<String, Object> capabilities = new LinkedHashMap<String, Object> ();
		
		// If the bundle exists and it was started, put various capability information
		if (Platform.getBundle("org.eclipse.core.resources") != null && Platform.getBundle("org.eclipse.core.resources").getState() == Bundle.ACTIVE) {
			final IWorkspace ws = ResourcesPlugin.getWorkspace();
			final IPath wsLocation = ws.getRoot().getLocation();
			// The root may have no location, in which case the key is left out.
			if (wsLocation != null) {
				capabilities.put(ICommandServerService.CAP_WORKSPACE_LOC, wsLocation.toOSString());
			}
		}
		capabilities.put(ICommandServerService.CAP_USERNAME, System.getProperty("user.name"));
		
		// The LinkedHashMap keeps the workspace location ahead of the user name.
		service.getChannel().sendResult(token, JSON.toJSONSequence(new Object[] { null, capabilities }));
		IPC.getInstance().setBusy(false);
	}
	
	@SuppressWarnings("unchecked")
	public void executeCommand(final IToken token, final Object[] metaArgs) throws IOException {
		IPC.getInstance().setBusy(true);
		// The first argument must be a non-empty list of words; otherwise the reply carries the
		// missing-command error and a null result.
		if (metaArgs == null || metaArgs.length == 0 || !(metaArgs[0] instanceof List) || ((List) metaArgs[0]).isEmpty()) {
			final IErrorReport e = new ErrorReport(Messages.CommandServer_error_cmd_missing, 0);
			service.getChannel().sendResult(token, JSON.toJSONSequence(new Object[] { e.getAttributes(), null }));
			IPC.getInstance().setBusy(false);
			return;
		}
		
		// retrieve command line arguments. 'metaArgs[0]' shall be a list of String objects
		final int argCount = ((List) metaArgs[0]).size();
		final String[] cmdArgs = new String[argCount];
		int argIndex = 0;
		for (Object arg : (List) metaArgs[0]) {
			// Non-string items are converted with String.valueOf, so a null item becomes "null".
			cmdArgs[argIndex++] = String.valueOf(arg);
		}
		
		// Retrieve execution context. 'metaArgs[1]' shall be a map with String keys and String values
		Map<String,String> execCtx = null;
		// The context is optional; keys and values are turned into strings, and it stays null when
		// it is absent or not a map.
		if (metaArgs.length > 1 && metaArgs[1] instanceof Map) {
			execCtx = new HashMap<String, String>();
			for (Map.Entry<?, ?> entry : (Set<Map.Entry<?,?>>) ((Map) metaArgs[1]).entrySet()) {
				execCtx.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}
		
		// Determine command and sub-command (groups)
		// the command, in case it is a valid command, as well as all groups leading to the command may be
		// null at the end.
		if ("shutdown".equals(cmdArgs[0])) {
			// The words after "shutdown" become its parameters, or null when there are none.
			shutdown(token, argCount == 1 ? null : Arrays.copyOfRange(cmdArgs, 1, argCount));
			IPC.getInstance().setBusy(false);
			return;
		}
		
		
		final List<ICommandGroup> groupChain = new ArrayList<ICommandGroup>();
		ICommandGroup currentGroup = null;
		final ShellServiceManager manager = ShellServiceManager.getInstance();
		// At each level a command wins over a group of the same name. For ["a", "b", "run", "x"],
		// with a and b as nested groups and run a command in b, run executes with ["x"]. The busy
		// flag is then cleared by the completion callback, not here.
		for (int i = 0; i < argCount; i++) {
			final String arg = cmdArgs[i];
			final ICommand command = manager.findCommand(currentGroup, arg); 
			if (command != null) {
				// The remaining words become the arguments, or null when the command is the last
				// word.
				executeCommand(token, command, i + 1 == argCount ? null : Arrays.copyOfRange(cmdArgs, i + 1, argCount), execCtx);
				return;
			}
			final ICommandGroup nextGroup = manager.findCommandGroup(currentGroup, arg);
			if (nextGroup != null) {
				currentGroup = nextGroup;
				groupChain.add(nextGroup);
			} else break;
		}
		
		// Could not find any command are that right level. If needed look for a fallback handler, starting at the last group and
		// stopping to the first group
		if (!groupChain.isEmpty()) {
			// Reversed so the deepest group's handler is asked first; each handler sees all the
			// words, the group names included.
			Collections.reverse(groupChain);
			// Look for a fallback handler in all symbolic groups
			for (ICommandGroup group : groupChain) {
				final ICommandGroupFallbackHandler handler = group.getFallbackHandler();
				if (handler != null && handler.canExecute(cmdArgs)) {
					executeCommand(token, new FallbackHandlerCommand(handler), cmdArgs, execCtx);
					return;
				}
			}
		}
		
		// Not found!
		final StringBuilder b = new StringBuilder();
		// Each group added matched the word at the same index, so the first groupCount words are
		// the group path.
		final int groupCount = groupChain.size();
		for (int i = 0; i < groupCount; i++) {
			if (i > 0) {
				b.append(' ');
			}
			b.append(cmdArgs[i]);
		}
		
		String msg;
		// With ["a", "b"] both groups, the message says no command follows "a b"; with ["a", "zz"]
		// it reports "a zz" as not found and adds the help hint. cmdArgs[groupCount] exists
		// because argCount is then larger than groupCount.
		if (argCount == groupCount) {
			msg = MessageFormat.format(Messages.CommandServer_error_nocmd_after_group, b.toString());
		} else {
			if (groupCount > 0) {
				b.append(' ');
			}
			b.append(cmdArgs[groupCount]);
			msg = MessageFormat.format(Messages.CommandServer_error_cmd_notfound, b.toString());
			msg += Messages.CommandServer_helpForMoreInformation;
		}
		
		final IErrorReport e = new ErrorReport(msg, 0);
		service.getChannel().sendResult(token, JSON.toJSONSequence(new Object[] { e.getAttributes(), null }));
		IPC.getInstance().setBusy(false);
	}

	/**
	 * The callback may be invoked from any thread, so the reply is always sent from the dispatch
	 * thread.
	 */
	private void executeCommand(final IToken token, final ICommand command, final String[] args, final Map<String, String> execCtx) {
		IPC.getInstance().getProcessorThread().schedule(token, service.getShellService(), command, args, execCtx, new ICommand.DoneExecute() {
			// Guards against a second call to doneExecute()
			private boolean doneCalled;
			
			public void doneExecute(final Throwable error, final Object result) {
				// A second call is logged with a fresh Exception for its stack trace and then
				// ignored, so each token gets at most one reply.
				if (doneCalled) {
					// Redundant. Log what's happening
					CoreBundleActivator.logError(command.getClass().getName() + ": Second call to doneExecute()", new Exception());
					return;
				} else {
					// OK, valid first call!
					doneCalled = true;
				}
				
				final Runnable runnable = new Runnable() {
					public void run() {
						try {
							IErrorReport e = null;
							if (error != null) {
								// The error text is the exception's localized message, or else the
								// generic unsuccessful message for UnsuccessfulCommandException,
								// or else an internal-error message naming the exception class.
								String msg = error.getLocalizedMessage();
								if (msg == null) {
									if (error instanceof ICommand.UnsuccessfulCommandException) {
										msg = Messages.CommandServer_command_unsuccessful;
									} else msg = NLS.bind(Messages.CommandServer_error_internal, error.getClass().getName());
								}
								e = new ErrorReport(msg, 0);
								// UnsuccessfulCommandException and blank messages are not logged;
								// any other error is.
								if (!(error instanceof ICommand.UnsuccessfulCommandException) && !"".equals(msg.trim())) {
									CoreBundleActivator.logError(msg, error);
								}
							}
							// No reply is sent if the channel closed meanwhile, but the busy flag
							// is cleared either way.
							if (service.getChannel().getState() == IChannel.STATE_OPEN) {
								service.getChannel().sendResult(token, JSON.toJSONSequence(new Object[] { e != null ? e.getAttributes() : null, result }));
							}
							IPC.getInstance().setBusy(false);
						} catch (IOException e1) {
							IPC.getInstance().setBusy(false);
							service.getChannel().terminate(e1);
						}
					}
				};
				
				if (Protocol.isDispatchThread()) runnable.run();
				else Protocol.invokeLater(runnable);
			}
		});
		
	}
	
	/**
	 * Turns a name into lowercase, dash-separated words. "myCmd_name" becomes "myCmd name", then
	 * "my cmd name", then "my-cmd-name", and "ABC" becomes "a-b-c". An empty name, or one made
	 * only of separators, gives "".
	 */
	String makeValidCommandName(final String commandName) {
		Assert.isNotNull(commandName);
		
		// Hyphens are already replaced here, since they are not word characters; underscores count
		// as word characters and are replaced on the next line.
		String name = commandName.replaceAll("\\W", " "); //$NON-NLS-1$ //$NON-NLS-2$
		name = name.replaceAll("[-_]", " "); //$NON-NLS-1$ //$NON-NLS-2$
		
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				buffer.append(' ');
				buffer.append(Character.toLowerCase(c));
			} else {
				buffer.append(c);
			}
		}
		name = buffer.toString();
		
		List<String> words = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(name, " "); //$NON-NLS-1 //$NON-NLS-2
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (!"".equals(token.trim())) {
				words.add(token.trim());
			}
		}
		
		buffer = null;
		for (String word : words) {
			if (buffer == null) {
				buffer = new StringBuilder(word);
			} else {
				buffer.append('-').append(word);
			}
		}
		
		name = (buffer != null ? buffer.toString() : ""); //$NON-NLS-1
		
		return name;
	}
	
	void shutdown(final IToken token, final String[] params) throws IOException {
		Assert.isTrue(Protocol.isDispatchThread(), "Illegal Thread Access");
		Assert.isNotNull(token);
		// The success reply goes out before any shutdown work, so the client gets its answer while
		// the channel is still usable.
		service.getChannel().sendResult(token, JSON.toJSONSequence(new Object[] { null, null })); // Reply with no error and no result
		if (!IPC.getInstance().isHeadless()) {
			// Outside headless mode the top-level "shutdown" command runs directly on the dispatch
			// thread, not on the processor thread, and its outcome is ignored.
			final ICommand command = ShellServiceManager.getInstance().findCommand(null, "shutdown");
			if (command != null) {
				command.execute(token, service.getShellService(), params, new ICommand.DoneExecute() {
					public void doneExecute(final Throwable error, Object result) {
						// Nothing to do
					}
				});
			}
		} else {
			// This is a request to shutdown with immediate effect.
			Protocol.invokeLater(100, new Runnable() {
				// Want only to invoke shutdown if the channel is closed or max retry count:
				private int fMaxWait = 50;
				public void run() {
					// The check runs every 100 ms and gives up waiting on its 50th run, about 5
					// seconds after the reply, if the channel has still not closed.
					if (--fMaxWait == 0 || service.getChannel().getState() == IChannel.STATE_CLOSED) {
						IPC.getInstance().notifyShutdown();
					} else {
						Protocol.invokeLater(100, this);
					}
				}
			});
		}
	}
}
