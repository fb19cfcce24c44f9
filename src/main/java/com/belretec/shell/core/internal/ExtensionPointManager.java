package com.belretec.shell.core.internal;

import com.belretec.shell.core.activator.CoreBundleActivator;
import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.interfaces.ICommandGroupReference;
import com.belretec.shell.core.interfaces.IHelpGroup;
import com.belretec.shell.core.nls.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * This class is responsible for loading contributions to the extension
 * points of the command shell. The commands, command groups, and help
 * groups are loaded by this class. The extension loading is done lazily
 */
public class ExtensionPointManager {

    /**
     * This is a marker being used to detect recursion. Hence it must differ
     * from any valid path (which is not empty).
     */
    private static final String RECURSIVE_MARKER = "";//$NON-NLS-1$

    /**
     * Read and set only inside initialize under the lock on commandContributions; it turns true
     * only after both loading and checking have finished.
     */
    private boolean initialized = false;

    /**
     * All four maps keep insertion order, which follows the sorted contribution order, so the
     * getters list contributions in that order and the first entry stored for an id is the one
     * that stays.
     */
    private final Map<String, CommandProxy> commandContributions = new LinkedHashMap<>();
    private final Map<String, CommandGroup> commandGroupContributions = new LinkedHashMap<>();
    private final Map<String, ICommandGroupReference> commandGroupReferenceContributions = new LinkedHashMap<>();
    private final Map<String, IHelpGroup> helpGroupContributions = new LinkedHashMap<>();
    
    /**
     * Lazy singleton holder
     */
    private static class LazyInstanceHolder {
        /**
         * Singleton instance of the Extension Point Manager
         */
        public static ExtensionPointManager instance = new ExtensionPointManager();
    }
    
    /**
     * Get singleton instance of ExtensionPointManager
     * @return ExtensionPointManager
     */
    public static ExtensionPointManager getInstance() {
        // The holder class is initialized on the first call, and the JVM runs class initialization
        // once under its own locking, so every caller gets the same instance.
        return LazyInstanceHolder.instance;
    }

    /**
     * Return command contributions
     * @return Collection<CommandProxy>
     */
    public Collection<CommandProxy> getCommands() {
        // Returns a read-only view of the live map rather than a copy; callers cannot add or
        // remove commands through it.
        return Collections.unmodifiableCollection(getExtensions().values());
    }

    /**
     * Return a specific command contribution
     * @return CommandProxy
     */
    public CommandProxy getCommand(String id) {
        // Returns null for an unknown id and for a command dropped during checking.
        return getExtensions().get(id);
    }

    /**
     * Return command group contributions
     * @return Collection<ICommandGroup>
     */
    public Collection<? extends ICommandGroup> getCommandGroups() {
        return Collections.unmodifiableCollection(getCommandGroupExtensions().values());
    }

    /**
     * Return command group reference contributions
     * @return Collection<ICommandGroupReference>
     */
    public Collection<ICommandGroupReference> getCommandGroupReferences() {
        return Collections.unmodifiableCollection(getCommandGroupReferenceExtensions().values());
    }
    
    /**
     * Return a specific command group contributions
     * @return CommandGroup
     */
    public CommandGroup getCommandGroup(String id) {
        return getCommandGroupExtensions().get(id);
    }

    /**
     * Return help group contributions
     * @return Collection<IHelpGroup>
     */
    public Collection<IHelpGroup> getHelpGroups() {
        return Collections.unmodifiableCollection(getHelpGroupExtensions().values());
    }

    /**
     * Return a specific help group contribution
     * @return IHelpGroup
     */
    public IHelpGroup getHelpGroup(String id) {
        return getHelpGroupExtensions().get(id);
    }

    /**
     * Initialize contributions from the extension points and 
     * return the command contributions
     * @return Map<String, CommandProxy>
     */
    private Map<String /*ID*/, CommandProxy> getExtensions() {        
        // Every accessor goes through initialize, so the registry is read on the first access of
        // any kind and never again.
        initialize();        
        return commandContributions;
    }

    /**
     * Initialize the command group contributions from the extension point and 
     * return the command group contributions
     * @return Map<String, CommandGroup>
     */
    private Map<String /*ID*/, CommandGroup> getCommandGroupExtensions() {        
        initialize();        
        return commandGroupContributions;
    }

    /**
     * Initialize the command group reference contributions from the extension point and 
     * return the command group reference contributions
     * @return Map<String, ICommandGroupReference>
     */
    private Map<String /*ID*/, ICommandGroupReference> getCommandGroupReferenceExtensions() {        
        initialize();        
        return commandGroupReferenceContributions;
    }

    /**
     * Initialize the help group contributions from the extension point and 
     * return the help group contributions
     * @return Map<String, IHelpGroup>
     */
    private Map<String /*ID*/, IHelpGroup> getHelpGroupExtensions() {        
        initialize();        
        return helpGroupContributions;
    }

    /**
     * Get the command extensions and help groups (if not already loaded)
     */
    void initialize() {
        // Locks on a final map shared by all accessors, so threads racing on first access load the
        // registry only once, and later callers wait until the checks are done.
        synchronized (commandContributions) {
            if (!initialized) {
                List<Object> objectsToCheck = new ArrayList<>();
                // All contributions must be loaded before checking, because a parent group may be
                // contributed by an extension sorted after its children.
                loadExtensions(objectsToCheck);
                checkExtensions(objectsToCheck);
                // Set last: if loading or checking throws, the flag stays false and the next
                // access retries.
                initialized = true;
            }
        }
    }

    /**
     * Load the command, command group, and help group extensions
     * @param objectsToCheck objects to check for contributions that won't be used
     */
    @SuppressWarnings("deprecation")
    void loadExtensions(List<Object> objectsToCheck) {
        if (initialized) return;
        
        IExtensionRegistry registry= Platform.getExtensionRegistry();
        IExtensionPoint extPoint= registry.getExtensionPoint("com.belretec.shell.core.commands"); //$NON-NLS-1$
        // Without the extension point every map stays empty, and initialize still marks the
        // manager initialized.
        if (extPoint == null) return;
        
        List<IExtension> contributions = new ArrayList<IExtension>(Arrays.asList(extPoint.getExtensions()));
        if( contributions.size() > 0 ) {
            // Order decides conflicts: the first command or group stored under an id is kept, and
            // the first name reserved during checking wins. Contributors whose name starts with
            // the pattern come first, then the rest. Each part is sorted by contributor name and
            // then by extension identifier.
            Collections.sort(contributions, new Comparator<IExtension>() {
                private static final String WR_PLUGIN_PATTERN = "com.belretec."; //$NON-NLS-1$
                
                @Override
                public int compare(IExtension o1, IExtension o2) {
                    if( o1 == null || o2 == null )
                        return 0;
                    if( o1 == o2 )
                        return 0;
                    String contributor1 = o1.getContributor().getName();
                    String contributor2 = o2.getContributor().getName();
                    
                    if (contributor1.startsWith(WR_PLUGIN_PATTERN)
                        && !contributor2.startsWith(WR_PLUGIN_PATTERN))
                        return -1;
                    if (!contributor1.startsWith(WR_PLUGIN_PATTERN)
                        && contributor2.startsWith(WR_PLUGIN_PATTERN))
                        return 1;
                    if (contributor1.startsWith(WR_PLUGIN_PATTERN)
                        && contributor2.startsWith(WR_PLUGIN_PATTERN)) {
                        int value = contributor1.compareTo(contributor2);
                        // Within one contributor, extensions are ordered by unique identifier when
                        // both have one. Otherwise they compare equal and the stable sort keeps
                        // registry order.
                        if( value == 0 
                            && o1.getUniqueIdentifier() != null 
                            && o2.getUniqueIdentifier() != null ) {
                            return o1.getUniqueIdentifier().compareTo(o2.getUniqueIdentifier());
                        }
                        return value;
                    }
                    // Same rule as above for two contributors outside the pattern.
                    int value = contributor1.compareTo(contributor2);
                    if( value == 0 
                        && o1.getUniqueIdentifier() != null 
                        && o2.getUniqueIdentifier() != null ) {
                        return o1.getUniqueIdentifier().compareTo(o2.getUniqueIdentifier());
                    }
                    return value;
                }
                
            });
        }
        
        for (IExtension extension : contributions) {
            for (IConfigurationElement element : extension.getConfigurationElements()  ) {
                if ("command".equals(element.getName())) { //$NON-NLS-1$
                    try {
                        CommandProxy candidate= new CommandProxy(element);
                        // Each failure below becomes a CoreException caught at the end of this
                        // branch, so one bad element is logged and skipped while loading
                        // continues.
                        if (candidate.getId() == null) {
                            throw new CoreException(new Status(IStatus.ERROR, CoreBundleActivator.getUniqueIdentifier(), 0, NLS.bind(Messages.Extension_error_missingRequiredAttribute, "id", element.getContributor().getName()), null)); //$NON-NLS-1$
                        }
                        // A duplicate command id is logged as an error and the earlier command
                        // kept; duplicate groups and references are only reported in debug mode.
                        if (commandContributions.containsKey(candidate.getId())) {
                            throw new CoreException(new Status(IStatus.ERROR, CoreBundleActivator.getUniqueIdentifier(), 0, NLS.bind(Messages.Extension_error_duplicateExtension, candidate.getId(), element.getContributor().getName()), null)); //$NON-NLS-1$
                        }
                        commandContributions.put(candidate.getId(), candidate);
                        // Only items added here are validated in checkExtensions; help groups
                        // never are.
                        objectsToCheck.add(candidate);
                    } catch (Exception e) {
                        CoreBundleActivator.logError(NLS.bind(Messages.Extension_error_invalidExtensionPoint, extension.getExtensionPointUniqueIdentifier() ), e);
                    }
                } else if ("commandGroup".equals(element.getName())) { //$NON-NLS-1$
                    try {
                        String id = requiredAttribute(element, "id"); //$NON-NLS-1$
                        String name = requiredAttribute(element, "name"); //$NON-NLS-1$
                        // Optional: a group without parentId is top level. References require it
                        // below.
                        String parentId = element.getAttribute("parentId"); //$NON-NLS-1$
                        CommandGroup candidate= new CommandGroup(id, name, parentId, element);
                        if (!commandGroupContributions.containsKey(candidate.getId())) {
                            commandGroupContributions.put(candidate.getId(), candidate);
                            objectsToCheck.add(candidate);
                        } else {
                            // duplicates are only reported in debug mode
                            if (CoreBundleActivator.isDebugSlotEnabled(1, null)) {
                                CoreBundleActivator.debug(NLS.bind(Messages.Extension_error_duplicateExtension, candidate.getId(), element.getContributor().getName()), 1, null, 2, this);
                            }
                        }
                    } catch (Exception e) {
                        CoreBundleActivator.logError(NLS.bind(Messages.Extension_error_invalidExtensionPoint2, extension.getExtensionPointUniqueIdentifier() ), e);
                    }
                } else if ("commandGroupReference".equals(element.getName())) { //$NON-NLS-1$
                    try {
                        
                        String id = requiredAttribute(element, "id"); //$NON-NLS-1$
                        String name = requiredAttribute(element, "name"); //$NON-NLS-1$
                        String parentId = requiredAttribute(element, "parentId"); //$NON-NLS-1$
                        String groupId = requiredAttribute(element, "groupId"); //$NON-NLS-1$
                        ICommandGroupReference candidate= new CommandGroupReference(id, name, parentId, groupId);
                        if (!commandGroupReferenceContributions.containsKey(candidate.getId())) {
                            commandGroupReferenceContributions.put(candidate.getId(), candidate);
                            objectsToCheck.add(candidate);
                        } else {
                            // duplicates are only reported in debug mode
                            if (CoreBundleActivator.isDebugSlotEnabled(1, null)) {
                                CoreBundleActivator.debug(NLS.bind(Messages.Extension_error_duplicateExtension, candidate.getId(), element.getContributor().getName()), 1, null, 2, this);
                            }
                        }
                    } catch (Exception e) {
                        CoreBundleActivator.logError("Invalid command group reference: " + extension.getExtensionPointUniqueIdentifier(), e); //$NON-NLS-1$
                    }
                } else if ("helpGroup".equals(element.getName())) { //$NON-NLS-1$
                    String id = element.getAttribute("id"); //$NON-NLS-1$
                    String label = element.getAttribute("label"); //$NON-NLS-1$
                    String description = null; 
                    // Only the first description child is read; further ones are ignored.
                    IConfigurationElement[] children = element.getChildren("description"); //$NON-NLS-1$
                    if( children != null && children.length > 0 ) {
                        IConfigurationElement child = children[0];
                        description = child.getValue();
                    }
                    try {
                        // Blank or whitespace-only values count as missing, but the untrimmed
                        // values are stored.
                        if (id == null || "".equals(id.trim())) {  //$NON-NLS-1$
                            throw new CoreException(new Status(IStatus.ERROR, CoreBundleActivator.getUniqueIdentifier(), 0, NLS.bind(Messages.Extension_error_missingRequiredAttribute, "id", element.getContributor().getName()), null)); //$NON-NLS-1$
                        }
                        if (label == null || "".equals(label.trim())) {  //$NON-NLS-1$
                            throw new CoreException(new Status(IStatus.ERROR, CoreBundleActivator.getUniqueIdentifier(), 0, NLS.bind(Messages.Extension_error_missingRequiredAttribute, "label", element.getContributor().getName()), null)); //$NON-NLS-1$
                        }
                        if (description == null || "".equals(description.trim())) {  //$NON-NLS-1$
                            throw new CoreException(new Status(IStatus.ERROR, CoreBundleActivator.getUniqueIdentifier(), 0, NLS.bind(Messages.Extension_error_missingRequiredAttribute, "description", element.getContributor().getName()), null)); //$NON-NLS-1$
                        }
                        IHelpGroup candidate= new HelpGroup(id, label, description);
                        if (!helpGroupContributions.containsKey(candidate.getId())) {
                            // Labels must also be unique. A new id with a label already in use
                            // (exact, case-sensitive match) is rejected as an error, whereas a
                            // repeated id is only a debug message.
                            boolean labelFound = false;
                            for( IHelpGroup group : helpGroupContributions.values() ) {
                                if( label.equals(group.getLabel()) ) {
                                    labelFound = true;
                                    break;
                                }
                            }
                            if( labelFound == false ) {
                                helpGroupContributions.put(candidate.getId(), candidate);
                            } else {
                                throw new CoreException(new Status(IStatus.ERROR, CoreBundleActivator.getUniqueIdentifier(), 0, NLS.bind(Messages.Extension_error_duplicateExtension2, candidate.getLabel(), element.getContributor().getName()), null)); //$NON-NLS-1$
                            }
                        } else {
                            if (CoreBundleActivator.isDebugSlotEnabled(1, null)) {
                                CoreBundleActivator.debug(NLS.bind(Messages.Extension_error_duplicateExtension, candidate.getId(), element.getContributor().getName()), 1, null, 2, this);
                            }
                        }
                    } catch (Exception e) {
                        CoreBundleActivator.logError(NLS.bind(Messages.Extension_error_invalidExtensionPoint2, extension.getExtensionPointUniqueIdentifier() ), e);
                    }
                }
            }
        }
    }

    /**
     * Return a required attribute of an IConfigurationElement
     * @param element IConfigurationElement
     * @param attName attribute value to get from the element
     * @return required attribute value or a CoreException is thrown
     * @throws CoreException
     * @throws InvalidRegistryObjectException
     */
    @SuppressWarnings("deprecation")
    private String requiredAttribute(IConfigurationElement element, String attName) throws CoreException,
        InvalidRegistryObjectException {
        // Whitespace-only counts as missing; the value is returned untrimmed.
        String value = element.getAttribute(attName);
        if (value != null && !"".equals(value.trim())) { //$NON-NLS-1$
            return value;
        }
        throw new CoreException(new Status(IStatus.ERROR, CoreBundleActivator.getUniqueIdentifier(), 0, NLS.bind(Messages.Extension_error_missingRequiredAttribute,
            attName, element.getContributor().getName()), null));
    }

    /**
     * Get the content of the given list. Removes invalid entries from the list
     * of extensions.
     */
    void checkExtensions(List<Object> objectsToCheck) {
        // ok maps each checked group to its qualified name, or to the marker while its parent
        // chain is being checked. reserved maps each qualified name to the id of the first
        // contribution that took it.
        Map<ICommandGroup, String> ok= new HashMap<ICommandGroup, String>();
        Map<String, String> reserved= new HashMap<String, String>();
        // Items are checked in load order, so of two contributions claiming the same qualified
        // name the earlier sorted one keeps it. A group already checked as the parent of an
        // earlier item returns its cached name here.
        for (Object object : objectsToCheck) {
            if (object instanceof CommandGroup) {
                check((CommandGroup) object, ok, reserved);
            } else if (object instanceof CommandProxy) {
                check((CommandProxy) object, ok, reserved);
            } else if (object instanceof ICommandGroupReference) {
                check((ICommandGroupReference) object, ok, reserved);
            }
        }
    }


    /**
     * Checks the given command contribution and removes it from the list if it
     * is invalid.
     * 
     * @param proxy
     *            the command to check
     * @param ok
     *            map of known valid contributions
     * @param reserved
     *            map of reserved prefixes
     */
    void check(CommandProxy proxy, Map<ICommandGroup, String> ok, Map<String, String> reserved) {
        // A valid command marks its group and all ancestors as containing a command, passing on
        // the command's hidden flag.
        if (!checkWithoutRemove(proxy, ok, reserved)) {
            commandContributions.remove(proxy.getId());
        } else {
            propagateContainsCommand(proxy.getCommandGroupId(), proxy.isHidden());
        }
    }

    /**
     * Climbs the parent chain. The walk stops at an unknown id, at a top-level group's null
     * parent, or at a group that already reports containing a command for this flag, so each
     * command climbs only as far as the first group already marked.
     */
    private void propagateContainsCommand(String commandGroupId, boolean hidden) {
        CommandGroup group= commandGroupContributions.get(commandGroupId);
        if (group == null || group.containsCommand(hidden)) {
            return;
        }
        group.setContainsCommand(hidden);
        propagateContainsCommand(group.getParentId(), hidden);
    }

    /**
     * Checks the given command contribution without (!) removing it from the list if it
     * is invalid.
     * 
     * @param proxy
     *            the command to check
     * @param ok
     *            map of known valid contributions
     * @param reserved
     *            map of reserved prefixes
     */
    private boolean checkWithoutRemove(CommandProxy proxy, Map<ICommandGroup, String> ok, Map<String, String> reserved) {
        // A command with a group id is placed under that group's qualified name. If the group is
        // missing or fails its own check, the command is dropped. Without a group id the command
        // is top level.
        String parentId= proxy.getCommandGroupId();
        String prefix= null;
        if (parentId != null) {
            CommandGroup parent= commandGroupContributions.get(parentId);
            // check on the parent also removes an invalid parent from the map and caches a valid
            // one in ok.
            prefix= parent == null ? null : check(parent, ok, reserved);
            if (prefix == null) {
                CoreBundleActivator.logError("Parent group is not available: " + proxy.getId(), null ); //$NON-NLS-1$
                return false;
            }
        }
        // Checked before reserving, so a rejected command leaves no name reserved.
        if (checkConflict(prefix, proxy.getName(), proxy.getId(), reserved)) {
            return false;
        }
        reserve(prefix, proxy.getName(), proxy.getId(), reserved);
        return true;
    }

    /**
     * Checks the given command group reference and removes it from the
     * contributions if it is invalid.
     * 
     * @param contribution
     *            the command group reference to check
     * @param ok
     *            map of known valid contributions
     * @param reserved
     *            map of reserved prefixes
     */
    void check(ICommandGroupReference contribution, Map<ICommandGroup, String> ok, Map<String, String> reserved) {
        if (!checkWithoutRemove(contribution, ok, reserved)) {
           commandGroupReferenceContributions.remove(contribution.getId());
        }
    }
    
    /**
     * Checks the given command group reference without (!) removing it from the
     * contributions if it is invalid.
     * 
     * @param contribution
     *            the command group reference to check
     * @param ok
     *            map of known valid contributions
     * @param reserved
     *            map of reserved prefixes
     */
    private boolean checkWithoutRemove(ICommandGroupReference contribution, Map<ICommandGroup, String> ok, Map<String, String> reserved) {
        // Same rules as for commands, applied to the reference's parent id, which loading made
        // required.
        String parentId= contribution.getParentId();
        String prefix= null;
        if (parentId != null) {
            CommandGroup parent= commandGroupContributions.get(parentId);
            prefix= parent == null ? null : check(parent, ok, reserved);
            if (prefix == null) {
                CoreBundleActivator.logError("Parent group is not available: " + contribution.getId(), null ); //$NON-NLS-1$
                return false;
            }
        }
        if (checkConflict(prefix, contribution.getName(), contribution.getId(), reserved)) {
            return false;
        }
        reserve(prefix, contribution.getName(), contribution.getId(), reserved);
        return true;
    }

    /**
     * Checks the given command group and removes it from the list of
     * extensions if it is invalid.
     * 
     * @param group
     *            a command group
     * @param ok
     *            map of known valid contributions
     * @param reserved
     *            map of reserved prefixes
     * @return qualified name of the group or null if the argument is invalid
     */
    String check(CommandGroup group, Map<ICommandGroup, String> ok, Map<String, String> reserved) {
        String result = checkWithoutRemove(group, ok, reserved);
        if (result == null) {
            commandGroupContributions.remove(group.getId());
            ok.remove(group);
        }
        return result;
    }
    
    /**
     * Checks the given command group. It is only removed from the list of
     * extensions here if its parent group is not available.
     * 
     * @param group
     *            a command group
     * @param ok
     *            map of known valid contributions
     * @param reserved
     *            map of reserved prefixes
     * @return qualified name of the group or null if the argument is invalid
     */
    String checkWithoutRemove(CommandGroup group, Map<ICommandGroup, String> ok, Map<String, String> reserved) {
        // Memoized: a group reached as the parent of several items is validated once.
        String result= ok.get(group);
        // The marker is stored only while this group's ancestors are being checked. Meeting it
        // again means the parent chain loops back, e.g. A's parent is B and B's parent is A.
        if (RECURSIVE_MARKER.equals(result)) {
            CoreBundleActivator.logError("Recursion in definition of command group: " + group.getId(), null ); //$NON-NLS-1$
            return null;
        }
        if (result != null) {
            return result;
        }

        /* avoid recursion */
        ok.put(group, RECURSIVE_MARKER);

        // Parents are checked first, so the prefix is their full qualified name.
        String parentId= group.getParentId();
        String prefix= null;
        if (parentId != null) {
            CommandGroup parent= commandGroupContributions.get(parentId);
            prefix= parent == null ? null : check(parent, ok, reserved);
            if (prefix == null) {
                CoreBundleActivator.logError("Parent group is not available: " + group.getId(), null ); //$NON-NLS-1$
                // Unlike other failures, a missing parent removes the group here even when called
                // without removal.
                commandGroupContributions.remove(group.getId());
                return null;
            }
            // Internal is inherited. The parent has already been checked, so its flag already
            // includes its ancestors'. If A is internal and B's parent is A, then C under B
            // becomes internal too.
            if (parent != null && parent.isInternal()) {
                group.setInternal();
            }
            // Only groups with a parent reach this; a top-level group using the help handler is
            // not marked here.
            if (group.usesHelpHandler()) {
                group.setContainsCommand(false);
            }
        }
        // The name and every alias are checked before any is reserved, so a group rejected for one
        // alias leaves none of its names taken.
        if (checkConflict(prefix, group.getName(), group.getId(), reserved)) {
            return null;
        }
        for (String alias : group.getAliases()) {
            if (checkConflict(prefix, alias, group.getId(), reserved)) {
                return null;
            }
        }
        reserve(prefix, group.getName(), group.getId(), reserved);
        for (String alias : group.getAliases()) {
            reserve(prefix, alias, group.getId(), reserved);
        }

        /* group is OK */
        result= concat(prefix, group.getName());
        // Cached for later lookups. For example, parent target and name connect give target
        // connect, the prefix for this group's children.
        ok.put(group, result);
        return result;
    }

    /**
     * Returns true, after logging, if the qualified name is already reserved by another
     * contribution.
     */
    private boolean checkConflict(String prefix, String name, String id, Map<String, String> reserved) {

        /* names that contain a space are never treated as conflicting */
        if (name.indexOf(' ') >= 0) {
            return false;
        }

        // The key is the qualified name, e.g. prefix target and name list give target list; a
        // top-level name is its own key.
        String takenby= reserved.get(concat(prefix, name));
        if (takenby != null) {
            CoreBundleActivator.logError("Conflicting command contribution, dropping " + id + ", in favor of " + takenby + ".", null); //$NON-NLS-1$ 
            return true;
        }
        return false;
    }

    /**
     * Concats the given arguments with a space in between.
     */
    public String concat(String prefix, String name) {
        // A null prefix means top level, so the name is returned unchanged.
        return prefix == null ? name : prefix + ' ' + name;
    }

    private void reserve(String prefix, String name, String id, Map<String, String> reserved) {
        String qualified= concat(prefix, name);
        // Reached only after checkConflict returned false, so a space-free key is new here; a name
        // containing a space may replace an earlier holder.
        reserved.put(qualified, id);
    }
}
