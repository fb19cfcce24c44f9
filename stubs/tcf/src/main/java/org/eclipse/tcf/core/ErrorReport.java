/*
 * Stand-in for TCF's org.eclipse.tcf.core.ErrorReport, which no registry serves.
 */
package org.eclipse.tcf.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.tcf.protocol.IErrorReport;

/**
 * An error with a text and a code, sent over a channel as its attribute map.
 */
public class ErrorReport extends Exception implements IErrorReport {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> fAttributes = new LinkedHashMap<String, Object>();

    public ErrorReport(String message, int code) {
        super(message);
        fAttributes.put(ERROR_CODE, Integer.valueOf(code));
        fAttributes.put(ERROR_FORMAT, message);
    }

    @Override
    public Map<String, Object> getAttributes() {
        return fAttributes;
    }
}
