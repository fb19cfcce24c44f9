package com.belretec.shell.core.internal.commands;

import com.belretec.core.license.LicenseFeature;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.interfaces.IHelpGroup;
import com.belretec.shell.core.internal.CommandProxy;
import com.belretec.shell.core.internal.ExtensionPointManager;
import com.belretec.shell.core.service.ShellServiceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Command lists all available commands.
 * <p>
 * The command uses a help group name, a command group name or 'all' as filter.
 * The format of the returned data is a MAP of key-TO-value where key is a fully
 * qualified command name and value is the commands short description.
 * <p>
 * Commands which are marked as hidden or part of hidden groups are excluded from
 * the result unless requested; commands in internal groups are always excluded.
 */
public class HelpListCommandsCommand extends AbstractCommand {

    /**
     * This is a shared empty map that is compared by identity (==) to mark groups using a help
     * handler. Anything added to it would appear in every place that returns it.
     */
    private static final Map<String, Object> GENERIC_MARKER = new HashMap<String, Object>();

    private CmdParameter fFlagAll;
    private CmdParameter fHelpGroup;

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
        fHelpGroup = factory.parameter("<help-group>", true,
                                   "the name of the help or command group, or 'all'");
        fFlagAll = factory.parameter("<include hidden>", false,
                                     "use 'true' to include hidden commands");
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.commands.AbstractCommand#execute(com.belretec.shell.core.interfaces.ICommand.DoneExecute)
     */
    @Override
    public void execute(ICommand.DoneExecute callback) {
        String name = fHelpGroup.getValue();
        boolean includeHidden = "true".equals(fFlagAll.getValue());

        reportSuccess(callback, getCommands(name, includeHidden));
    }

    Map<String, String> getCommands(String groupName, boolean includeHidden) {
        // "all" lists every command, unfiltered by help group, plus help-handler groups. On a name
        // clash the group's description wins because it is put last.
        if ( "all".equalsIgnoreCase(groupName) ) {
            Map<String, String> result = getHelpgroupCommands(null, includeHidden);
            result.putAll(getGenericHelpgroups(includeHidden));
            return result;
        }

        ShellServiceManager ssm = ShellServiceManager.getInstance();
        // A help group takes precedence over a command group with the same name.
        IHelpGroup helpGroup = ssm.findHelpGroup(groupName);
        if (helpGroup != null) {
            return getHelpgroupCommands(helpGroup.getId(), includeHidden);
        }

        ICommandGroup group = ssm.findCommandGroup(null, groupName);
        if (group != null)
            return getGroupCommands(group, includeHidden);

        // An unknown name yields an empty, unmodifiable map.
        return Collections.emptyMap();
    }

    private Map<String, String> getHelpgroupCommands(String helpGroupID, boolean includeHidden) {
        Map<String, String> commands = new HashMap<String, String>();

        ShellServiceManager ssm = ShellServiceManager.getInstance();
        for (CommandProxy candidate : ssm.getCommands()) {
            if ( !includeHidden && candidate.isHidden() ) continue;
            // A null id means no help-group filter; this is the "all" case.
            if ( helpGroupID != null && !helpGroupID.equals( candidate.getHelpGroupId() ) )
                continue;
            // A null name means an enclosing group excluded the command.
            String qn = qualifiedName(candidate, includeHidden);
            if (qn != null)
                commands.put(qn, candidate.getDescription());
        }

        return commands;
    }

    private Map<String, String> getGenericHelpgroups(boolean includeHidden) {
        Map<String, String> groups = new HashMap<String, String>();

        ExtensionPointManager pm = ExtensionPointManager.getInstance();
        for (ICommandGroup group : pm.getCommandGroups()) {
            if ( group.usesHelpHandler() && !group.isInternal() && (includeHidden || !group.isHidden()) ) {
                // A help-handler group is listed under its parent chain and dropped if any
                // ancestor is excluded.
                StringBuilder qn = getQualifier(group.getParentId(), includeHidden);
                if (qn != null) {
                    qn.append( group.getName() );
                    groups.put(qn.toString(), group.getDescription());
                }
            }
        }

        return groups;
    }

    private String qualifiedName(CommandProxy candidate, boolean includeHidden) {
        StringBuilder buf = getQualifier(candidate.getCommandGroupId(), includeHidden);
        if (buf == null)
            return null;
        buf.append( candidate.getName() );
        return buf.toString();
    }

    /**
     * Returns the prefix with a trailing space, e.g. "x y ". It is empty when the id resolves to
     * no group. It is null if any group in the chain is internal, hidden while the flag is off, or
     * has a full name that isHiddenCommand reports.
     */
    private StringBuilder getQualifier(String groupId, boolean includeHidden) {
        StringBuilder buf = new StringBuilder();
        ShellServiceManager ssm = ShellServiceManager.getInstance();
        ICommandGroup cmdGroup = ssm.getCommandGroupById(groupId);
        while (cmdGroup != null) {
            if ( cmdGroup.isInternal() ) return null;
            if ( !includeHidden && cmdGroup.isHidden() ) return null;
            if ( isHiddenCommand( cmdGroup.getFullName() ) ) return null;
            buf.insert(0, cmdGroup.getName() + ' ');
            cmdGroup = ssm.getCommandGroupById(cmdGroup.getParentId());
        }

        return buf;
    }

    /**
     * Collects the content of a given command group recursively,
     * excluding groups, commands etc. marked as hidden or internal
     * and returns a map of qualified name to description.
     */
    public Map<String, String> getGroupCommands(ICommandGroup group, boolean includeHidden) {
        Map<String, Object> content = findContent(group, includeHidden);
        Map<String, Map<String, Object>> expansions = new HashMap<String, Map<String, Object>>();

        // The loop body is empty; each call expands or collapses one level, and false ends it.
        while ( expandGroups(content, includeHidden, expansions) ) {
            // Do the until condition in expandGroups()
        }

        Map<String, String> result = new HashMap<String, String>();

        // Starting at the group itself puts its own name in the prefix. Passing true admits a
        // hidden group the caller named, but an internal one still gives null and an empty result.
        StringBuilder buf = getQualifier(group.getId(), true);
        if (buf == null)
            return result;
        String qname = buf.toString();

        for (Map.Entry<String, Object> entry : content.entrySet()) {
            Object value = entry.getValue();
            if ( value instanceof CommandProxy ) {
                // Groups that stay unexpanded are shown with a trailing " ..." to mark that they
                // hold more entries.
                result.put( qname + entry.getKey(), ((CommandProxy)value).getDescription() );
            } else if ( value instanceof ICommandGroup ) {
                if ( !isHiddenCommand( qname + entry.getKey() ) )
                    result.put( qname + entry.getKey() + " ...", ((ICommandGroup)value).getDescription() );
            }
        }

        return result;
    }

    /**
     * Find content of given group, considering visibilities. Returns a map name-to-value,
     * where name is the name of the command/group and value is either a {@link CommandProxy} or
     * {@link ICommandGroup}. If the group uses a dynamic help handler it is represented by
     * the {@link #GENERIC_MARKER}.
     */
    private static Map<String, Object> findContent(ICommandGroup group, boolean includeHidden) {
        // The content of a help-handler group is not enumerated; the shared marker stands for it.
        if ( group.usesHelpHandler() ) return GENERIC_MARKER;

        String groupID = group.getId();
        ShellServiceManager ssm = ShellServiceManager.getInstance();
        Map<String, Object> result = new HashMap<String, Object>();

        for (CommandProxy candidate : ssm.getCommands()) {
            if ( !includeHidden && candidate.isHidden() ) continue;
            if ( !groupID.equals( candidate.getCommandGroupId() ) ) continue;
            result.put( candidate.getName(), candidate);
        }

        for (Map.Entry<String, ICommandGroup> entry : ssm.findSubgroups(group, includeHidden, false).entrySet()) {
            ICommandGroup subGroup = entry.getValue();
            if ( !includeHidden && subGroup.isHidden() ) continue;
            if ( !subGroup.containsCommand(includeHidden) ) continue;

            result.put( entry.getKey(), subGroup );
        }

        return result;
    }

    /**
     * Expands entries which are command groups, one level per call.
     * @param content the current content, modified in place
     * @param includeHidden whether hidden entries are included
     * @param expansions cache of group contents by entry name
     * @return {@code true} if another expansion step should be done
     */
    private static boolean expandGroups(Map<String, Object> content, boolean includeHidden, Map<String, Map<String, Object>> expansions) {
        // Compute the content of all group entries in content
        for ( Map.Entry<String, Object> entry: content.entrySet() ) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Contents are cached under the entry's key, which becomes compound ("a b") once a
            // parent has been collapsed.
            if ( value instanceof ICommandGroup && !expansions.containsKey(key) ) {
                expansions.put(key, findContent((ICommandGroup)value, includeHidden));
            }
        }

        // Check ending condition
        if ( expansions.isEmpty() ) return false;

        // Collapse minimal entries of expansions.
        // - An entry e of expansions is minimal if it is in expansions (i.e. if it is a group)
        //   and it minimizes entry.size in expansions.
        int min = Integer.MAX_VALUE;
        int minCount = 0;
        for ( Map<String, Object> nestedContent: expansions.values() ) {
            // Help-handler groups never count towards the minimum and are never collapsed.
            if ( nestedContent == GENERIC_MARKER ) continue;

            int size = nestedContent.size();
            if ( size == min ) {
                minCount += 1;
            } else if ( size < min ) {
                min = size;
                minCount = 1;
            }
        }

        // Only generic groups left, nothing can be collapsed
        if ( minCount == 0 ) return false;

        // Parameters for collapsing.
        // TODO: Make parameters command parameters?
        //      - Is there a positive integer type?
        final int max_entries = 20;
        final int max_minimals = 10;

        // Expand / collapse entries?
        // The condition is somewhat arbitrarily to make sure that we at least have
        // a properly resolved top level and not too many resolved entries.
        if ( min >= 2
            && content.size() != 1
            && ( content.size() >= max_minimals
                || content.size() + minCount*(min - 1) > max_entries ) )
        {
            // Stop once the smallest groups hold at least two entries, content has more than one
            // entry, and either content already has 10 or more entries or collapsing would exceed
            // 20. Example: 5 entries with four groups of 3 give 5 + 4*2 = 13, so they collapse; 12
            // entries stop at once.
            return false;
        }

        Iterator<Map.Entry<String, Map<String, Object>>> it = expansions.entrySet().iterator();

        while ( it.hasNext() ) {
            Map.Entry<String, Map<String, Object>> entry = it.next();
            Map<String, Object> ctx = entry.getValue();
            // Each smallest group is replaced by its children under compound keys, e.g. "grp sub",
            // and leaves the cache so nested groups are expanded next round. An empty group is
            // simply removed.
            if ( ctx != GENERIC_MARKER && ctx.size() == min ) {
                String name = entry.getKey();
                content.remove(name);
                for ( Map.Entry<String, Object> subEntry: ctx.entrySet() ) {
                    content.put( name + " " + subEntry.getKey(), subEntry.getValue() );
                }
                it.remove();
            }
        }

        return true;
    }

}
