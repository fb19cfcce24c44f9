/*
 * Group fallback handler that claims a command line only when it starts with "test
 * fallback-handler". When run, it answers with a fixed text followed by every token after the
 * first.
 */
package com.belretec.shell.core.internal.commands.tests;

import com.belretec.shell.core.commands.AbstractCommandGroupFallbackHandler;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.IShellService;

import org.eclipse.core.runtime.Assert;
import org.eclipse.tcf.protocol.IToken;

public class TestCommandGroupFallbackHandler extends
		AbstractCommandGroupFallbackHandler {

	@Override
	public boolean canExecute(String[] cmdarray) {
		Assert.isNotNull(cmdarray);
		
		String cmd = null;

		// At least two tokens are needed and the first must be "test"; otherwise cmd stays null
		// and the check below returns false.
		if( cmdarray.length >= 2 && "test".equals(cmdarray[0]) )
			cmd = cmdarray[1];
		
		if( "fallback-handler".equals(cmd) )
			return true;
		else
			return false;
	}

	@Override
	public void execute(IToken token, IShellService shellService,
			String[] cmdarray, ICommand.DoneExecute done) {
		Assert.isNotNull(token);
		Assert.isNotNull(shellService);
		Assert.isNotNull(cmdarray);
		Assert.isNotNull(done);
		
		final StringBuilder b = new StringBuilder();
		
		// Starting at index 1 skips only "test", so the tokens "test", "fallback-handler", "x"
		// give "...executed: fallback-handler x".
		for(int i = 1; i < cmdarray.length; i++) {
			if (b.length() > 0)
				b.append(' ');
			b.append(cmdarray[i]);
		}
		
		done.doneExecute(null, "Test command group fallback handler executed: " + b.toString());
	}

	@Override
	protected String[] getValidPlatformSubTypes() {
		return null;
	}

}
