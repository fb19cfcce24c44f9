package com.belretec.shell.core.internal;

import com.belretec.shell.core.interfaces.IHelpGroup;

import org.eclipse.core.runtime.PlatformObject;

/**
 * Help group defined by an extension configuration element.
 */
public class HelpGroup extends PlatformObject implements IHelpGroup {

    /** The help group ID, for example <tt>myengine.logs</tt>. */
    private final String fId;

    /** The human readable name, for example <tt>Logs</tt>. */
    private final String fLabel;

    /** The description. */
    private final String fDescription;

    /**
     * Creates an instance by using the according fields.
     * @param id The help group ID.
     * @param label The label.
     * @param description The description.
     */
    public HelpGroup(String id, String label, String description) {
        fId = id;
        fLabel = label;
        fDescription = description;
    }

    public String getId() {
        return fId;
    }

    public String getLabel() {
        return fLabel;
    }

    public String getDescription() {
        return fDescription;
    }
}
