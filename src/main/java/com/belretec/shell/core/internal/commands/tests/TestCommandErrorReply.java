package com.belretec.shell.core.internal.commands.tests;

import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import org.eclipse.core.runtime.Assert;

/**
 * Test command. It always sends back an error reply.
 */
public class TestCommandErrorReply extends AbstractCommand {

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		// no parameters to declare
	}

	@Override
	public void execute(ICommand.DoneExecute done) {
		// These checks throw if the token or callback is missing, before the fixed error reply is
		// sent.
		Assert.isNotNull(getCommandToken());
		Assert.isNotNull(done);

		reportError(done, "Command failed.");
	}

}
