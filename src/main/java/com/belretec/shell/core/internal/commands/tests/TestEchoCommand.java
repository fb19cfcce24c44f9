/*
 * Takes no parameters; when run, it asks the shell service to echo one fixed command line and then
 * reports success with no result value.
 */
package com.belretec.shell.core.internal.commands.tests;

import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.IShellService;

public class TestEchoCommand extends AbstractCommand
{
	// Constructors

	public TestEchoCommand()
	{
		// do nothing
	}

	// Overrides

	@Override
	protected void declareParameters(CmdParameterFactory factory)
	{
	}

	@Override
	protected void execute(ICommand.DoneExecute callback)
	{
		IShellService shellService = getShellService();
		// The embedded quotes keep the two-word view name together as a single argument of the
		// echoed line.
		shellService.echo("show-view \"System Management\"");
		reportSuccess( callback, null );
	}
}
