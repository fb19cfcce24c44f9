/*
 * Stand-in for TCF's org.eclipse.tcf.protocol.IPeer, which no registry serves. Written from the
 * callers in com.belretec.shell.core.
 */
package org.eclipse.tcf.protocol;

import java.util.Map;

/**
 * One end of a channel, described by its attributes.
 */
public interface IPeer {

    String ATTR_ID = "ID"; //$NON-NLS-1$
    String ATTR_SERVICE_MANAGER_ID = "ServiceManagerID"; //$NON-NLS-1$
    String ATTR_AGENT_ID = "AgentID"; //$NON-NLS-1$
    String ATTR_NAME = "Name"; //$NON-NLS-1$
    String ATTR_OS_NAME = "OSName"; //$NON-NLS-1$
    String ATTR_TRANSPORT_NAME = "TransportName"; //$NON-NLS-1$
    String ATTR_IP_HOST = "Host"; //$NON-NLS-1$
    String ATTR_IP_PORT = "Port"; //$NON-NLS-1$
    String ATTR_USER_NAME = "UserName"; //$NON-NLS-1$

    Map<String, String> getAttributes();

    String getID();

    String getName();
}
