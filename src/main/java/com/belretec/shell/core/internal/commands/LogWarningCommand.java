/*
 * Joins all text arguments with single spaces and writes the result to the log as a warning with
 * no exception, then reports success with no result value.
 */
package com.belretec.shell.core.internal.commands;

import com.belretec.shell.core.activator.CoreBundleActivator;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.commands.CmdVarargParameter;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.regex.Pattern;

/**
 * Command for echoing warning text to log.
 */
public class LogWarningCommand extends AbstractCommand {
	private CmdVarargParameter fMessage;

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		// With the .* pattern and a count from 0 to Integer.MAX_VALUE, any number of words is
		// accepted, including none.
		fMessage = factory.argumentMatcher(Pattern.compile(".*"), //$NON-NLS-1$
				"<text>", 0, Integer.MAX_VALUE,
				"the warning text to be logged");
	}

	@Override
	public void execute(ICommand.DoneExecute callback) {
		final StringBuilder warning = new StringBuilder();

		for( String param : fMessage.getValues() ) {
			if( warning.length() > 0 )
				warning.append( " " );
			warning.append( param );
		}

		// With no arguments nothing is logged, but success is still reported; the arguments "low"
		// and "memory" log "low memory".
		if( warning.length() > 0 )
			CoreBundleActivator.logWarning( warning.toString(), null );

		reportSuccess( callback, null );
	}
}
