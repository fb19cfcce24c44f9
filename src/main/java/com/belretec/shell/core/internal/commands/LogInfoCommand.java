/*
 * Joins all text arguments with single spaces and writes the result to the log as info, then
 * reports success with no result value.
 */
package com.belretec.shell.core.internal.commands;

import com.belretec.shell.core.activator.CoreBundleActivator;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.commands.CmdVarargParameter;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.regex.Pattern;

/**
 * Command for echoing info text to log.
 */
public class LogInfoCommand extends AbstractCommand {
	private CmdVarargParameter fMessage;

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		// With the .* pattern and a count from 0 to Integer.MAX_VALUE, any number of words is
		// accepted, including none.
		fMessage = factory.argumentMatcher(Pattern.compile(".*"), //$NON-NLS-1$
				"<text>", 0, Integer.MAX_VALUE,
				"the info text to be logged");
	}

	@Override
	public void execute(ICommand.DoneExecute callback) {
		final StringBuilder info = new StringBuilder();

		for( String param : fMessage.getValues() ) {
			if( info.length() > 0 )
				info.append( " " );
			info.append( param );
		}

		// With no arguments nothing is logged, but success is still reported; the arguments "job"
		// and "started" log "job started".
		if( info.length() > 0 )
			CoreBundleActivator.logInfo( info.toString() );

		reportSuccess( callback, null );
	}
}
