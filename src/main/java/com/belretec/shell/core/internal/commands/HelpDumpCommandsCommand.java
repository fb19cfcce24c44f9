/*
 * Lists the plain-text help of every registered command, keyed by its full command path followed
 * by its internal, hidden-group and hidden flags. For each command it walks the command-group
 * parent chain once, both building the path and OR-ing the flags. It then applies the same
 * include-hidden filter as the HTML dump and asks a freshly created delegate for its help text.
 */
package com.belretec.shell.core.internal.commands;

import com.belretec.core.license.LicenseFeature;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.internal.CommandProxy;
import com.belretec.shell.core.service.ShellServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The command lists all commands available in the system together with
 * their complete help text. The format of the returned data is a MAP of
 * FullCommandPath-TO-HelpText, where the key also shows the internal and
 * hidden state of the command.
 */
public class HelpDumpCommandsCommand extends AbstractCommand {

    private CmdParameter fFlagAll;

    /* (non-Javadoc)
     * @see com.belretec.shell.core.commands.AbstractCommand#getLicenseFeature()
     */
    @Override
    protected LicenseFeature getLicenseFeature() {
        return LicenseFeature.UNPROTECTED;
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.commands.AbstractCommand#declareParameters(com.belretec.shell.core.commands.CmdParameterFactory)
     */
    @Override
    protected void declareParameters(CmdParameterFactory factory) {
        fFlagAll = factory.parameter("<include hidden>", false,
                                     "use 'true' to include hidden commands");
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.commands.AbstractCommand#execute(com.belretec.shell.core.interfaces.ICommand.DoneExecute)
     */
    @Override
    public void execute(ICommand.DoneExecute callback) {
        Map<String, String> commands = new HashMap<String, String>();

        boolean includeHidden = "true".equals(fFlagAll.getValue());

        ShellServiceManager ssm = ShellServiceManager.getInstance();

        for (CommandProxy candidate : ssm.getCommands()) {
            boolean internal = false;
            boolean inHiddenGroup = false;
            boolean isHidden = candidate.isHidden();
            StringBuilder b = new StringBuilder();

            // Prepends each ancestor's name while OR-ing its flags, so command c in group b under
            // group a yields key 'a b c'.
            ICommandGroup cmdGroup = ssm.getCommandGroupById(candidate.getCommandGroupId());
            while (cmdGroup != null) {
                internal = internal || cmdGroup.isInternal();
                inHiddenGroup = inHiddenGroup || cmdGroup.isHidden();
                b.insert(0, cmdGroup.getName() + ' ');
                cmdGroup = ssm.getCommandGroupById(cmdGroup.getParentId());
            }

            b.append(candidate.getName());
            // Unless the flag is exactly 'true', a command is dropped if it is hidden or any
            // ancestor group is hidden or internal.
            if (!includeHidden && (isHidden || inHiddenGroup || internal)) {
                continue;
            }

            // The flags are appended only after filtering, so with the flag off all three always
            // read false. The suffix also keeps two commands with the same path apart when their
            // flags differ.
            b.append(" (internal = " + internal + " inHiddenGroup = " + inHiddenGroup + " hidden = " + isHidden + ")");

            ICommand command = candidate.createDelegate();
            // A command without a delegate is still listed, with 'no delegate' as its help text.
            commands.put(b.toString(), command == null ? "no delegate" : command.formatHelp(-1));
        }

        reportSuccess(callback, commands);
    }
}
