/*
 * Returns one name-to-description map built in two passes over the extension point manager. The
 * first pass adds every command group that has no parent and is not internal. The second adds
 * every help group under its label.
 */
package com.belretec.shell.core.internal.commands;

import com.belretec.core.license.LicenseFeature;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.interfaces.IHelpGroup;
import com.belretec.shell.core.internal.ExtensionPointManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists all top level non-internal command groups and all help groups available in the system.
 */
public class HelpListGroupsCommand extends AbstractCommand {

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
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.commands.AbstractCommand#execute(com.belretec.shell.core.interfaces.ICommand.DoneExecute)
     */
    @Override
    public void execute(ICommand.DoneExecute callback) {
        Map<String, String> groups = new HashMap<String, String>();

        for (ICommandGroup group :  ExtensionPointManager.getInstance().getCommandGroups()) {
            // Only the internal flag and a null parent id are checked, so hidden top-level groups
            // are still listed.
            if (!group.isInternal() && group.getParentId() == null) {
                groups.put(group.getName(), group.getDescription());
            }
        }

        // Help groups are put after command groups, so a help group whose label equals a group
        // name replaces that group's description.
        for ( IHelpGroup candidate : ExtensionPointManager.getInstance().getHelpGroups() ) {
            groups.put(candidate.getLabel(), candidate.getDescription());
        }

        reportSuccess(callback, groups);
    }
}
