package com.belretec.shell.core.internal;

import com.belretec.shell.core.activator.CoreBundleActivator;
import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.interfaces.ICommandGroupFallbackHandler;
import com.belretec.shell.core.interfaces.ICommandGroupHelpHandler;
import com.belretec.shell.core.service.ShellServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.PlatformObject;

/**
 * Command group defined by an extension configuration element. Identity is the ID alone: equals
 * and hashCode compare only fId. The help and fallback handlers are created lazily from the
 * element on first request.
 */
public class CommandGroup extends PlatformObject implements ICommandGroup {

    /** The singleton for the default help handler. */
    private static final CommandGroupDefaultHelpHandler DEFAULT_HELP_HANDLER =
        new CommandGroupDefaultHelpHandler();
    
    /** The command set ID, for example <tt>myapp.mygroup</tt>. */
    private final String fId;

    /** The command set name. */
    private final String fName;

    /** Allowed aliases can be used as group names. */
    private final String[] fAliases;

    /** The parent ID. Determines the position where the command group is used. */
    private final String fParentId;

    /** 
     * Hide the group for the average user? 
     */
    private final boolean fHidden;
    
    /**
     * Indicates if the group is internal because it's not intended
     * to be used by a user interface.
     */
    private boolean fInternal;

    /** 
     * Is this group declared to use a help handler?
     */
    private final boolean fUsesHelpHandler;

    /**
     * True if the group contains any commands.
     */
    private boolean fContainsAnyCommand;

    /**
     * True if the group contains commands visible to the user.
     */
    private boolean fContainsVisibleCommand;

    /** The description. */
    private String fDescription;

    /** The detailed purpose. */
    private String fPurpose;
    
    /** 
     * The configuration element. 
     */
    private final IConfigurationElement fElement;
    
    /** 
     * The declared help handler if any or null otherwise.
     */
    private ICommandGroupHelpHandler fHelpHandler;

    /** 
     * The declared fall-back handler if any or null otherwise.
     */
    private ICommandGroupFallbackHandler fFallbackHandler;

    /** True if help handler has been initialized. */
    private boolean fHelpHandlerInitialized;
    
    /** Creates an instance by using the according fields.
     * @param id The group ID.
     * @param name The group name.
     * @param parentId The parent groups ID or null.
     * @param element The defining configuration element.
     */
    public CommandGroup(String id, String name, String parentId, 
                        IConfigurationElement element) {
        super();
        // ID, name and element are required. parentId may be null for a group that has no parent.
        Assert.isNotNull(id);
        Assert.isNotNull(name);
        Assert.isNotNull(element);
        fId = id;
        fName = name;
        fParentId = parentId;
        fElement = element;
        // A missing attribute, or any value other than "true" ignoring case, parses as false.
        fHidden = getBoolean(element, "hide"); //$NON-NLS-1$
        fInternal = getBoolean(element, "internal"); //$NON-NLS-1$
        fUsesHelpHandler = getBoolean(element, "useHelpHandler"); //$NON-NLS-1$
        // Only the first description child is used. An empty value is turned into null, so
        // getDescription() never returns "".
        IConfigurationElement[] children = element.getChildren("description"); //$NON-NLS-1$
        if (children != null && children.length > 0) {
            IConfigurationElement child = children[0];
            fDescription = child.getValue();                
        }
        if (fDescription != null && "".equals(fDescription)) { //$NON-NLS-1$
            fDescription = null;
        }
        // Same rule as for the description: first child only, and empty becomes null.
        children = element.getChildren("purpose"); //$NON-NLS-1$
        if (children != null && children.length > 0) {
            IConfigurationElement child = children[0];
            fPurpose = child.getValue();                
        }
        if (fPurpose != null && "".equals(fPurpose)) { //$NON-NLS-1$
            fPurpose = null;
        }
        // Splits on any run of commas and blanks, drops empty parts and keeps the first occurrence
        // of each duplicate. For example, ",ls, list  ls" gives [ls, list].
        String aliasesAttr = element.getAttribute("aliases"); //$NON-NLS-1$
        List<String> aliasList = new ArrayList<String>();
        if (aliasesAttr != null && !"".equals(aliasesAttr.trim())) {    //$NON-NLS-1$
            String[] aliasParts = aliasesAttr.split("[, ]+"); //$NON-NLS-1$
            for (String a : aliasParts) {
                String trimmed = a.trim();
                if (!"".equals(trimmed)) { //$NON-NLS-1$
                    if (!aliasList.contains(trimmed)) {
                        aliasList.add(trimmed);
                    }
                }
            }
        }
        // Always an array, empty when no aliases are declared, never null.
        fAliases = aliasList.toArray(new String[aliasList.size()]);
    }

    private boolean getBoolean(IConfigurationElement config, String attrib)
            throws InvalidRegistryObjectException 
    {
        // The value is not trimmed, so " true" with a leading blank parses as false.
        return Boolean.parseBoolean(config.getAttribute(attrib));
    }
    
    /** Returns the command group ID. */
    public String getId() {
        return fId;
    }
    
    /** Returns the command group name. */
    public String getName() {
        return fName;
    }
    
    /** Returns the allowed group name aliases. */
    public String[] getAliases() {
        return fAliases;
    }
    
    /** Return the parent ID. */
    public String getParentId()
    {
        return fParentId;
    }
    
    /** Returns true if the command group is considered internal and
     *  not intended to be used by a user interface. */
    public boolean isInternal() {
        return fInternal;
    }

    /** Sets the command group as internal.
     **/
    public void setInternal() {
        // One-way: once set, the flag has no way to be cleared.
        fInternal = true;
    }

    /** Returns true if the command group should be hidden from the user. */
    public boolean isHidden() {
        return fHidden;
    }
    
    /**  
     * Returns true if the command group is using a custom help handler
     * to generate its help.
     */
    public boolean usesHelpHandler() {
        return fUsesHelpHandler;
    }

    /**
     * Returns true whether the group contains at least one command; hidden
     * commands are only taken into account if includeHidden is true.
     */
    public boolean containsCommand(boolean includeHidden) {
        return includeHidden ? fContainsAnyCommand : fContainsVisibleCommand;
    }

    /** Sets whether the group contains at least one command. */
    public void setContainsCommand(boolean hidden) {
        // Flags only ever turn on. The argument says whether the command being added is hidden. A
        // hidden command sets only the any-command flag, so containsCommand(false) stays false for
        // a group of hidden commands only.
        fContainsAnyCommand = true;
        if (!hidden) {
            fContainsVisibleCommand = true;
        }
    }
    
    /** Returns the command group description or null if not set. */
    public String getDescription() {
        return fDescription;
    }
    
    /** Returns the command group purpose or null if not set. */
    public String getPurpose() {
        return fPurpose;
    }
    
    /** 
     * Returns the this commands configuration element.
     */
    protected final IConfigurationElement getConfigurationElement() {
        return fElement;
    }

    /** 
     * @see ICommandGroup#getHelpHandler()
     *  */
    private ICommandGroupHelpHandler getDeclaredHelpHandler() {
        // Resolved once. The result is cached even when it is null, so a failed creation is not
        // retried.
        if (!fHelpHandlerInitialized) {
            String helpHandlerAttr = "helpHandler"; //$NON-NLS-1$
            if (fElement.getAttribute(helpHandlerAttr) != null) {
                try {
                    // A creation failure is logged and leaves the handler null.
                    fHelpHandler = (ICommandGroupHelpHandler) fElement.createExecutableExtension(helpHandlerAttr);
                } catch (Exception e) {
                    CoreBundleActivator.logError("Cannot create extension: " + getId(), e); //$NON-NLS-1$
                }
            } 
            // The group asks for a custom handler but could not create one, so it takes the first
            // handler declared by an ancestor. Each ancestor resolves and caches its own handler
            // the same way.
            if (usesHelpHandler() && fHelpHandler == null) {
                // find the helpHandler delegate in a grand-parent...
                ExtensionPointManager epm = ExtensionPointManager.getInstance(); 
                for (CommandGroup group = epm.getCommandGroup(getParentId()); group != null; group = epm.getCommandGroup(group.getParentId())) {
                    fHelpHandler = group.getDeclaredHelpHandler();
                    if (fHelpHandler != null) {
                        break;
                    }
                }
            }
            // Set after the lookup, so a null result is cached as well.
            fHelpHandlerInitialized = true;
        }
        return fHelpHandler;
    }

    /** 
     * @see ICommandGroup#getHelpHandler()
     *  */
    public ICommandGroupHelpHandler getHelpHandler() {
        // Every group without a custom handler shares one default handler instance.
        if (usesHelpHandler()) {
            return getDeclaredHelpHandler();
        } else {
            return DEFAULT_HELP_HANDLER;
        }
    }

    /** 
     * @see ICommandGroup#getFallbackHandler()
     */
    public final ICommandGroupFallbackHandler getFallbackHandler() {
        // There is no initialized flag here, so a failed creation is attempted again on every
        // call.
        if (fFallbackHandler == null && fElement.getAttribute("fallbackHandler") != null) { //$NON-NLS-1$
            try {
                fFallbackHandler = (ICommandGroupFallbackHandler) fElement.createExecutableExtension("fallbackHandler"); //$NON-NLS-1$
            } catch (Exception e) {
                CoreBundleActivator.logError("Cannot create extension: " + getId(), e); //$NON-NLS-1$
            }
        } 
        return fFallbackHandler;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Derived from fId only, to stay consistent with equals.
        return fId.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CommandGroup) {
            return fId.equals(((CommandGroup) obj).fId);
        }
        // Objects of other types fall back to identity equality.
        return super.equals(obj);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(getClass().getSimpleName()); 
        b.append(": "); //$NON-NLS-1$
        b.append(getName());
        b.append(" ("); //$NON-NLS-1$
        b.append(getId());
        b.append(")"); //$NON-NLS-1$
        return b.toString();
    }

    /** 
     * @see ICommandGroup#getFullName()
      */
    public String getFullName() {
        // Starts from this group's registered ID and walks up the parents, prepending each name.
        // For example, group "mem" under "target" gives "target mem ". If the ID is not
        // registered, the result is "".
        StringBuilder cmdname = new StringBuilder();
        ShellServiceManager ssm = ShellServiceManager.getInstance();
        ICommandGroup parentGroup = ssm.getCommandGroupById(getId());
        while (parentGroup != null) {
            if (cmdname.length() > 0) {
                cmdname.insert(0, ' ');
            }
            cmdname.insert(0, parentGroup.getName());
            parentGroup = ssm.getCommandGroupById(parentGroup.getParentId());
        }
        if (cmdname.length() > 0) {
            // The trailing blank lets a command name be appended directly.
            cmdname.append(' ');
        }
        return cmdname.toString();
    }
    
}
