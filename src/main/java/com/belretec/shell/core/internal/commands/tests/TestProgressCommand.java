/*
 * Takes no parameters and sends ten progress messages, then reports success with the result
 * "COMPLETED".
 */
package com.belretec.shell.core.internal.commands.tests;

import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

/**
 * Command for testing async command progress
 */
public class TestProgressCommand extends AbstractCommand {

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
	}

	@Override
	public void execute(ICommand.DoneExecute done) {
		// The messages grow by one dot each, from 1 to 10 dots, so their order is visible on the
		// receiving side.
		reportProgress(".");
		reportProgress("..");
		reportProgress("...");
		reportProgress("....");
		reportProgress(".....");
		reportProgress("......");
		reportProgress(".......");
		reportProgress("........");
		reportProgress(".........");
		reportProgress("..........");
		reportSuccess(done, "COMPLETED");
	}
}
