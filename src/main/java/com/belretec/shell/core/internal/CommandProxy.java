package com.belretec.shell.core.internal;

import com.belretec.shell.core.activator.CoreBundleActivator;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.interfaces.ICommand;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.InvalidRegistryObjectException;

/**
 * A command proxy that creates the delegate command lazy (and only if needed).
 */
public class CommandProxy {

    /** The ID, for example <tt>myapp.mygroup.mycommand</tt>. */
    private final String fId;
    
    /** The short command name, for example <tt>mycommand</tt>. */
    private final String fName;
    
    /** The short command name abbreviation, for example <tt>mc</tt>. */
    private final String fAbbreviation;
    
    /** Does the command require a GUI or can be executed in background. */
    private final boolean fRequiresUI;

    /** Hide the command for the average user? */
    private final boolean fHidden;
    
    /** The group ID, for example <tt>myapp.mygroup</tt>. */
    private final String fCommandGroupID;
    
    /** The group ID used only in help system, for example <tt>myapp.mygroup</tt>. */
    private final String fHelpGroupID;
    
    /** The description. */
    private final String fDescription;
    
    /** The detailed purpose. */
    private final String fPurpose;
    
    /** The examples, more detailed text. */
    private final String fExamples;

    /** The delegate, created in the {@link #createDelegate()} method. */
    private AbstractCommand fDelegate;

    /** The configuration element being used to created the delegate. */
    private IConfigurationElement fElement;
    
    /**
     * Reads all declared metadata eagerly, so names and help are available without loading the
     * command class. Throws IllegalArgumentException if config is null, or if id or name is
     * missing or blank.
     */
    public CommandProxy(IConfigurationElement config) 
        throws IllegalArgumentException 
    {
        fElement = config;
        if (config == null) {
            throw new IllegalArgumentException( "Configuration must not be null"); //$NON-NLS-1$
        }
        
        // Trimming to null makes a blank attribute count as missing.
        fId = trimNull(config.getAttribute("id")); //$NON-NLS-1$
        fName = trimNull(config.getAttribute("name")); //$NON-NLS-1$
        
        // check attributes
        if (fId == null) {
            throw new IllegalArgumentException("Missing attribute 'id': " + config.getNamespaceIdentifier()); //$NON-NLS-1$
        } 
        if (fName == null) {
            throw new IllegalArgumentException("Missing attribute 'name'"); //$NON-NLS-1$
        } 

        fAbbreviation = trimNull(config.getAttribute("abbrev")); //$NON-NLS-1$
        fCommandGroupID = trimNull(config.getAttribute("commandGroupId")); //$NON-NLS-1$
        fHelpGroupID  = trimNull(config.getAttribute("helpGroupId")); //$NON-NLS-1$
        fRequiresUI = getBoolean(config, "requireUI"); //$NON-NLS-1$
        fHidden = getBoolean(config, "hide"); //$NON-NLS-1$
        fDescription = getChildContent(config, "description"); //$NON-NLS-1$
        fPurpose = getChildContent(config, "purpose"); //$NON-NLS-1$
        fExamples = getChildContent(config, "examples"); //$NON-NLS-1$
    }
    
    /**
     * Ensures that there is a null string otherwise a trimmed string (e.g. trimming removes new lines 
     * and empty lines).
     */
    private String trimNull(String value) {
        // For example, "  ls \n" becomes "ls", and "   " becomes null.
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (value.length() == 0) {
            return null;
        }
        return value;
    }
    
    private boolean getBoolean(IConfigurationElement config, String attrib)
        throws InvalidRegistryObjectException 
    {
        // The value is trimmed first, so " true " reads as true. Missing reads as false.
        return Boolean.parseBoolean(trimNull(config.getAttribute(attrib)));
    }

    private String getChildContent(IConfigurationElement config, String elemName) {
        IConfigurationElement[] children = config.getChildren(elemName);
        // Only the first child is used, and a blank value becomes null.
        if (children.length > 0) {
            return trimNull(children[0].getValue());
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CommandProxy) {
            // Identity is the command ID alone, matching hashCode.
            return fId.equals(((CommandProxy) obj).getId());
        }
        return super.equals(obj);
    }
    
    @Override
    public int hashCode() {
        return fId.hashCode();
    }
    
    public String getId() {
        return fId;
    }
    
    public String getName() {
        return fName;
    }
    
    public String getAbbrev() {
        return fAbbreviation;
    }
    public String getDescription() {
        return fDescription;
    }

    public boolean requireUI() {
        return fRequiresUI;
    }

    public boolean isHidden() {
        return fHidden;
    }

    public String getPurpose() {
        return fPurpose;
    }

    public String getExamples() {
        return fExamples;
    }

    public String getCommandGroupId() {
        return fCommandGroupID;
    }

    public String getHelpGroupId() {
        return fHelpGroupID;
    }

    /**
     * Creates the command at most once. A class that cannot be created, or is not an
     * AbstractCommand, is logged, and the method returns null.
     */
    public ICommand createDelegate() {
        if (fDelegate == null) {
            try {
                if (fElement != null) {
                    fDelegate = (AbstractCommand) 
                        fElement.createExecutableExtension("class"); //$NON-NLS-1$
                    if (fDelegate != null) {
                        // The delegate receives this proxy as its initialization data.
                        fDelegate.setInitializationData(this);
                    }
                }
            }
            catch (Exception e) {
                String msg = "Cannot create extension: " + fId; //$NON-NLS-1$
                CoreBundleActivator.logError(msg, e);
            }
            // Cleared after the first attempt, whether it succeeded or not, so a failed creation
            // is logged once and later calls return null without retrying.
            fElement = null;
        }
        return fDelegate;
    }

}
