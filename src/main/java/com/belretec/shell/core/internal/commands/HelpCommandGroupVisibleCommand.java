/*
 * Reports as a boolean whether a name denotes something worth showing in help. 'all' is always
 * visible. A help group is visible if at least one of its commands passes the hidden filter and
 * sits in a command-group chain with no hidden or internal group. A command group is visible if it
 * is neither internal nor hidden and containsCommand confirms it has content. Help-group lookup
 * runs first, so it wins when both kinds of group share a name.
 */
package com.belretec.shell.core.internal.commands;

import com.belretec.core.license.LicenseFeature;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.interfaces.IHelpGroup;
import com.belretec.shell.core.internal.CommandProxy;
import com.belretec.shell.core.service.ShellServiceManager;

/**
 * Checks whether a help group or command group is visible, i.e. whether
 * it contains at least one command that is not hidden or internal.
 */
public class HelpCommandGroupVisibleCommand extends AbstractCommand {

    private CmdParameter fFlagAll;
    private CmdParameter fGroup;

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
        // The group name is required and the flag is optional; both fields are assigned here and
        // read in execute, so declaration must come first.
        fGroup = factory.parameter("<group>", true,
                                   "the command group name");
        fFlagAll = factory.parameter("<include hidden>", false,
                                     "use 'true' to include hidden commands");
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.commands.AbstractCommand#execute(com.belretec.shell.core.interfaces.ICommand.DoneExecute)
     */
    @Override
    public void execute(ICommand.DoneExecute callback) {
        String groupName = fGroup.getValue();
        boolean includeHidden = "true".equals(fFlagAll.getValue());
        reportSuccess(callback, isVisible(groupName, includeHidden));
    }

    /**
     * If a help group matches the name, the command-group lookup is never reached, even when the
     * help group turns out to have no visible command.
     */
    boolean isVisible(String groupName, boolean includeHidden) {
        // 'all' in any letter case is reported visible without any lookup.
        if ( "all".equalsIgnoreCase(groupName) ) return true;

        ShellServiceManager ssm = ShellServiceManager.getInstance();
        IHelpGroup helpGroup = ssm.findHelpGroup(groupName);
        if (helpGroup != null) {
            String helpGroupID = helpGroup.getId();
            for (CommandProxy candidate : ssm.getCommands()) {
                // The flag only admits hidden commands; isHiddenGroup still rejects any command
                // whose group chain is hidden or internal.
                if ( !includeHidden && candidate.isHidden() ) continue;
                // A command counts only if its help group id matches and isHiddenGroup finds no
                // hidden or internal group in its command-group chain.
                if ( helpGroupID.equals( candidate.getHelpGroupId() ) ) {
                    if ( !isHiddenGroup( candidate.getCommandGroupId() ) )
                        return true;
                }
            }

            return false;
        }
        // An unknown name gives false; for a known group only its own flags are checked here, and
        // the content check is left to containsCommand.
        ICommandGroup group = ssm.findCommandGroup(null, groupName);
        
        return group != null && !group.isInternal() && !group.isHidden() && group.containsCommand(includeHidden);
    }

    private boolean isHiddenGroup( final String groupId ) {
        ShellServiceManager ssm = ShellServiceManager.getInstance();
        ICommandGroup group = ssm.getCommandGroupById(groupId);
        // Returns true as soon as the group or any ancestor is internal or hidden. A group id that
        // resolves to no group counts as not hidden.
        while (group != null) {
            // Internal implies hidden
            if ( group.isInternal() || group.isHidden() ) return true;

            group = ssm.getCommandGroupById(group.getParentId());
        }
        return false;
    }
}
