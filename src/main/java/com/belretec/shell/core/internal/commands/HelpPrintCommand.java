/*
 * Resolves a space-separated name to a command or a command group and reports that item's help.
 * execute walks the name segments through ShellServiceManager lookups and remembers the deepest
 * group that uses a help handler. A found command yields StructuredHelp built from its metadata
 * and its full group path. A group yields its handler's structured help or formatted text, and a
 * failed lookup yields a plain message built with qualifiedName.
 */
package com.belretec.shell.core.internal.commands;

import com.belretec.core.license.LicenseFeature;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.interfaces.ICommandGroupHelpHandler;
import com.belretec.shell.core.interfaces.StructuredHelp;
import com.belretec.shell.core.nls.Messages;
import com.belretec.shell.core.service.ShellServiceManager;

import org.eclipse.osgi.util.NLS;

/**
 * Command for retrieving and returning help contents to the client
 */
public class HelpPrintCommand extends AbstractCommand {

	// The command parameters.
	private CmdParameter fFlagAll;
	/**
	 * Required parameter whose value may hold several whitespace-separated words, such as a group
	 * path followed by a command.
	 */
	private CmdParameter fCommandOrGroup;

	@Override
	protected LicenseFeature getLicenseFeature() {
		return LicenseFeature.UNPROTECTED;
	}

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fCommandOrGroup = factory.parameter("<name>", true, //$NON-NLS-1$
				"the command or command group name"); //$NON-NLS-1$
		fFlagAll = factory.parameter("<include hidden>", false, //$NON-NLS-1$
				"use 'true' to include hidden commands, ignored if <name> denotes a command");
	}

	@Override
	public void execute(ICommand.DoneExecute done) {
		final ShellServiceManager ssm = ShellServiceManager.getInstance();

		// Only the exact lowercase string "true" includes hidden commands.
		boolean includeHidden = "true".equals(fFlagAll.getValue()); //$NON-NLS-1$
		String[] segments = fCommandOrGroup.getValue().trim().split("\\s"); //$NON-NLS-1$
		int usedSegments = 0;

		ICommand command = null;

		ICommandGroup group = null;
		ICommandGroup fallbackGroup = null;

		// Each segment is tried first as a command in the current group, then as a subgroup; for
		// "a b c" with group a holding command b, usedSegments ends at 2 and c is ignored.
		for(String segment : segments) {
			command = ssm.findCommand(group, segment);

			if( command != null )
			{
				++usedSegments;
				break;
			}

			ICommandGroup nextGroup = ssm.findCommandGroup(group, segment);

			if( nextGroup == null )
					break;

			group = nextGroup;

			// Kept so that a partly resolved name can still show the help of the deepest group
			// that has a handler.
			if( group.usesHelpHandler() )
				fallbackGroup = group;

			++usedSegments;
		}

		String help   = null;

		if(command != null) {
			StructuredHelp shelp = new StructuredHelp();

			ICommandGroup parentGroup = ssm.getCommandGroupById(command.getCommandGroupId());

			StringBuilder cmdname = new StringBuilder();

			// Walks up the parent ids, prefixing each group name and a space, so command c in
			// group b under group a becomes "a b c".
			while(parentGroup != null) {
				cmdname.insert(0, ' ');
				cmdname.insert(0, parentGroup.getName());
				parentGroup = ssm.getCommandGroupById(parentGroup.getParentId());
			}

			cmdname.append(command.getName());

			shelp.setCommandName(cmdname.toString());
			shelp.setAbbreviation(command.getAbbrev());
			shelp.setDescription(command.getDescription());
			shelp.setParameterUsage(command.getParameterUsage());
			shelp.setParameterDescription(command.getParameterDescriptions());
			shelp.setPurpose(command.getPurpose());
			shelp.setExamples(command.getExamples());

			reportSuccess(done, shelp.getValues());
			return;
		}

		// A fully resolved group comes first, then the fallback group; otherwise the not-found
		// message names the resolved segments plus the first failing one, for example "a x".
		ICommandGroupHelpHandler helpHandler = null;

		// A complete resolution of the command group?
		if(group != null && usedSegments == segments.length) {
			helpHandler = group.getHelpHandler();
		} else if(fallbackGroup != null) {
			// No, we partially resolved the command name, use it!
			group = fallbackGroup;
			helpHandler = fallbackGroup.getHelpHandler();
		} else {
			help = NLS.bind(Messages.HelpPrintCommand_error_cmd_notfound,
					qualifiedName(segments, usedSegments + 1));
		}

		if (helpHandler != null) {
			// Formatted text is used only when the handler returns no structured help.
			StructuredHelp shelp = helpHandler.getStructuredHelp(group, includeHidden);
			// If a structured help is available, deliver it to client
			if ( shelp != null) {
				reportSuccess(done, shelp.getValues());
				return;
			} else {
				// Else, fall back to simple help text
				help = helpHandler.formatHelp(group, includeHidden, -1);
			}
		}

		// Reached when the chosen group has no handler or its handler produced no text.
		if (help == null) {
			help =
					NLS.bind(Messages.HelpPrintCommand_no_help_available,
							qualifiedName(segments, usedSegments));
		}

		reportSuccess(done, help);
	}

	/**
	 * Joins the first usedSegments segments with single spaces and stops at the array end, so a
	 * count one past the last segment still gives the whole input.
	 */
	public String qualifiedName(String[] segments, int usedSegments) {
		StringBuilder buf = new StringBuilder();

		for(int j = 0; j < usedSegments && j < segments.length; j++) {
			if(j > 0)
				buf.append(' ');
			buf.append(segments[j]);
		}

		return buf.toString();
	}
}
