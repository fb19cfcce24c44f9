/*
 * Reports a start message, blocks the executing thread for 20 seconds, then reports completion and
 * success, so a long-running command can be observed.
 */
package com.belretec.shell.core.internal.commands.tests;

import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

public class TestKeepAliveCommand  extends AbstractCommand {

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
	}

	@Override
	protected void execute(ICommand.DoneExecute callback) {
		reportProgress("WRTool keep alive test command invoked.\n");
		reportProgress("Pause 20 seconds ...\n");
		try {
			// 20000 ms is 20 seconds; an interruption is caught and ignored, so the pause ends
			// early and the command still reports success.
			Thread.sleep(20000);
		} catch (InterruptedException e) {
		}
		reportProgress("WRTool keep alive test completed.\n");
		reportSuccess(callback, null);
	}

}
