package com.belretec.shell.core.service;

import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.interfaces.ICommandGroupReference;
import com.belretec.shell.core.interfaces.IHelpGroup;
import com.belretec.shell.core.interfaces.IShellService;
import com.belretec.shell.core.internal.CommandProxy;
import com.belretec.shell.core.internal.ExtensionPointManager;
import com.belretec.shell.core.internal.service.ShellService;
import com.belretec.shell.core.ipc.IPC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.tcf.core.AbstractChannel;
import org.eclipse.tcf.protocol.IChannel;

/**
 * Central manager for getting hold of commands, sub-groups, and help groups.
 */
public final class ShellServiceManager {
    
    /**
     * Holder class: the JVM creates the instance when getInstance first touches this class, and
     * class initialization ensures only one is ever created.
     */
    private static class LazyInstance {
        public static ShellServiceManager instance = new ShellServiceManager();
    }
    
    /**
     * Get instance of the manager
     */
    public static ShellServiceManager getInstance() {
        return LazyInstance.instance;
    }
    
    // Singleton constructor
    ShellServiceManager() {
    }
    
    // Shell service per channel
    private final Map<IChannel,IShellService> services = new HashMap<IChannel,IShellService>();
    
    /**
     * Get a shell service instance for a given channel.
     * 
     * @param channel
     *            a TCF channel
     * @return a shell service instance, or null if none can be created for the channel
     */
    public final IShellService getService(IChannel channel) {
        Assert.isNotNull(channel);
        IShellService service = services.get(channel);
        // Only AbstractChannel instances get a service created; for any other channel this returns
        // null, since entries are only added here.
        if (service == null && channel instanceof AbstractChannel) {
            service = new ShellService((AbstractChannel)channel);
            services.put(channel, service);
        }
        return service;
    }
    
    /**
     * Disposes all bookkeeping related to the given shell service.
     * 
     * @param service
     *            the shell service to be disposed
     */
    public final void disposeService(IShellService service) {
        Assert.isNotNull(service);
        // A service of another type can only be found by value, so scan the map and remove the
        // first entry that holds it.
        if (!(service instanceof ShellService)) {
            // Just try to look up the channel...
            IChannel channel = null;
            for (Map.Entry<IChannel,IShellService> entry : services.entrySet()) {
                if (service.equals(entry.getValue())) {
                    channel = entry.getKey();
                    break; // should only be one
                }
            }
            if (channel != null)
                services.remove(channel);
            return;
        }
        // Removes the entry under the channel the service itself reports.
        services.remove(((ShellService) service).getChannel());
    }

    /**
     * A cached, filtered set of commands
     */
    private Collection<CommandProxy> fCommands;
    
    /**
     * Get all registered commands (from registry). The returned collection will not change if shell commands or
     * the plugin containing them is added or removed after the first call to this method.
     * 
     * @return a list of all commands
     */
    public final Collection<CommandProxy> getCommands() {
        synchronized (this) {
            // Built once and cached, so commands added or removed later are not seen.
            if (fCommands == null) {
                Collection<CommandProxy> commands = ExtensionPointManager.getInstance().getCommands();
                // In headless mode, commands that require the UI are dropped from the cached set.
                if (IPC.getInstance().isHeadless()) {
                    List<CommandProxy> list = new ArrayList<CommandProxy>();
                    for (CommandProxy command : commands) {
                        if (!command.requireUI())
                            list.add(command);
                    }
                    commands = list;
                }
                fCommands = Collections.unmodifiableCollection(commands);
            }
            return fCommands;
        }
    }
    
    /**
     * Find command based on a string array, separating group and command parts
     * 
     * @param groupAndName
     *            array of strings representing the group and command names/aliases to find
     * @return a matching command or null
     */
    public final ICommand findCommand(String... groupAndName) {
        // All elements but the last are group names, walked from the top level down; the last is
        // the command name. For {"a", "b", "c"}, group "a" is top-level, "b" is its child, and "c"
        // is looked up in "b". A single element searches with no group.
        if (groupAndName == null || groupAndName.length == 0)
            return null;
        ICommandGroup group = null;
        for (int i = 0; i < groupAndName.length - 1; i++) {
            group = findCommandGroup(group, groupAndName[i]);
            if (group == null)
                return null;
        }
        return findCommand(group, groupAndName[groupAndName.length - 1]);
    }

    /**
     * Find command by name within a group
     * 
     * @param group
     *            the sub-group to use as search context for the command, or null
     * @param name
     *            the command name to find
     * @return a matching command or null
     */
    public final ICommand findCommand(ICommandGroup group, String name) {
        CommandProxy proxy = findCommandProxy(group, name);
        if (proxy == null)
            return null;
        return proxy.createDelegate();
    }
    
    private CommandProxy findCommandProxy(ICommandGroup group, String name) {
        Assert.isNotNull(name);
        if (group == null) {
            // Search everything, with preference for top-level match
            CommandProxy abbreviated = null;
            for (CommandProxy candidate : getCommands()) {
                if (candidate.getCommandGroupId() == null && name.equals(candidate.getName()))
                    return candidate;
                if (name.equals(candidate.getAbbrev()))
                    abbreviated = candidate;
            }
            return abbreviated;
        }
        String groupId = group.getId();
        // Inside a group, only exact command names match; abbreviations are not tried.
        for (CommandProxy candidate : getCommands()) {
            if (name.equals(candidate.getName()) && groupId.equals(candidate.getCommandGroupId()))
                return candidate;
        }
        return null;
    }

    /**
     * Get a sub-group by name or alias
     * 
     * @param parent
     *            the parent group to search, or null for top-level
     * @param name
     *            the group name or alias to search
     * @return a matching group, or null
     */
    public final ICommandGroup findCommandGroup(ICommandGroup parent, String name) {
        Assert.isNotNull(name);
        ExtensionPointManager epm = ExtensionPointManager.getInstance();
        // Direct children are matched by name or alias first. References are only checked for a
        // non-null parent and match only the reference name, not aliases.
        for (ICommandGroup candidate : epm.getCommandGroups()) {
            if (isChildOf(candidate, parent) && matchesName(candidate, name))
                return candidate;
        }
        // Now check the group references
        if (parent != null) {
            String parentId = parent.getId();
            for (ICommandGroupReference candidate : epm.getCommandGroupReferences()) {
                if (parentId.equals(candidate.getParentId()) && name.equals(candidate.getName()))
                    return epm.getCommandGroup(candidate.getGroupId());
            }
        }
        return null;
    }

    /**
     * Find sub-groups, optionally in a recursive mode.
     * 
     * @param parent
     *            the parent group, or null for top-level
     * @param includeHidden
     *            true to include hidden groups
     * @param recursive
     *            true to collect subgroups recursively
     * @return the found sub-groups, keyed by their space-separated name path
     */
    public Map<String,ICommandGroup> findSubgroups(ICommandGroup parent, boolean includeHidden, boolean recursive) {
        Map<String,ICommandGroup> result = new HashMap<String,ICommandGroup>();
        // The root call uses one level of the depth limit of 10. Nested names can therefore be at
        // most 9 levels deep.
        collectSubGroups(parent, null, includeHidden, recursive, 10, result);
        return result;
    }

    private void collectSubGroups(ICommandGroup parent, String name, boolean includeHidden, boolean recurse,
            int maxDepth, Map<String,ICommandGroup> result) {
        // Stops endless recursion when subgroups form a cycle.
        if (maxDepth == 0)
            return; // Prevent endless loop in case there is a subgroup cycle
        // A null name marks the root call, so the root group is never added itself. In
        // non-recursive mode, children are added but not descended into.
        if (name != null) {
            result.put(name, parent);
            if (!recurse)
                return;
        }
        ExtensionPointManager epm = ExtensionPointManager.getInstance();
        for (ICommandGroup candidate : epm.getCommandGroups()) {
            if (isChildOf(candidate, parent) && !candidate.isInternal() && (includeHidden || !candidate.isHidden())) {
                // Keys are space-separated name paths, for example "a b" for group "b" under "a".
                // A later group with the same path overwrites the earlier one.
                String childName = (name == null) ? candidate.getName() : name + ' ' + candidate.getName();
                collectSubGroups(candidate, childName, includeHidden, recurse, maxDepth - 1, result);
            }
        }
        
        // Now check the group references
        if (parent == null)
            return;
        String parentId = parent.getId();
        for (ICommandGroupReference candidate : epm.getCommandGroupReferences()) {
            if (parentId.equals(candidate.getParentId())) {
                ICommandGroup group = epm.getCommandGroup(candidate.getGroupId());
                // Referenced groups are skipped when they do not resolve or are internal. Hidden
                // ones are skipped unless includeHidden is set.
                if (group != null && !group.isInternal() && (includeHidden || !group.isHidden())) {
                    String childName = (name == null) ? candidate.getName() : name + ' ' + candidate.getName();
                    collectSubGroups(group, childName, includeHidden, recurse, maxDepth - 1, result);
                }
            }
        }
    }

    private boolean matchesName(ICommandGroup group, String name) {
        if (name.equals(group.getName()))
            return true;
        for (String alias : group.getAliases()) {
            if (name.equals(alias)) 
                return true;
        }
        return false;
    }

    private boolean isChildOf(ICommandGroup child, ICommandGroup parent) {
        // With no parent, only groups without a parent ID count as children.
        if (parent == null) {
            if (child.getParentId() == null)
                return true;
            else
                return false;
        }
        if (parent.getId().equals(child.getParentId()))
            return true;
        return false;
    }

    /**
     * Get a command group by ID
     * 
     * @param id
     *            the group ID
     * @return the command group or null
     */
    public final ICommandGroup getCommandGroupById(String id) {
        return ExtensionPointManager.getInstance().getCommandGroup(id);
    }

    /**
     * Get a help group by label, ignoring case
     * 
     * @param name
     *            the help group name
     * @return the corresponding help group, or null
     */
    public final IHelpGroup findHelpGroup(String name) {
        Assert.isNotNull(name);
        IHelpGroup group = null;
        for (IHelpGroup candidate : ExtensionPointManager.getInstance().getHelpGroups()) {
            // Matching ignores case, and the first match in registry order wins.
            if (name.equalsIgnoreCase(candidate.getLabel())) {
                group = candidate;
                break;
            }
        }
        return group;
    }
}
