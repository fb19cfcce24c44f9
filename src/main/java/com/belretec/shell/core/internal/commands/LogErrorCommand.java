/*
 * Joins all text arguments with single spaces and writes the result to the log as an error with no
 * exception, then reports success with no result value.
 */
package com.belretec.shell.core.internal.commands;

import com.belretec.shell.core.activator.CoreBundleActivator;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.commands.CmdVarargParameter;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.regex.Pattern;

/**
 * Command for echoing error text to log.
 */
public class LogErrorCommand extends AbstractCommand {
	private CmdVarargParameter fMessage;

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		// With the .* pattern and a count from 0 to Integer.MAX_VALUE, any number of words is
		// accepted, including none.
		fMessage = factory.argumentMatcher(Pattern.compile(".*"), //$NON-NLS-1$
				"<text>", 0, Integer.MAX_VALUE,
				"the error text to be logged");
	}

	@Override
	public void execute(ICommand.DoneExecute callback) {
		final StringBuilder error = new StringBuilder();

		for( String param : fMessage.getValues() ) {
			if( error.length() > 0 )
				error.append( " " );
			error.append( param );
		}

		// With no arguments nothing is logged, but success is still reported; the arguments "disk"
		// and "full" log "disk full".
		if( error.length() > 0 )
			CoreBundleActivator.logError( error.toString(), null );

		reportSuccess( callback, null );
	}
}
