/*
 * Stand-in for TCF's org.eclipse.tcf.protocol.IServiceProvider, which no registry serves.
 */
package org.eclipse.tcf.protocol;

/**
 * Creates the services of a channel: the local ones when it starts, and a proxy for each
 * service name the other side announces.
 */
public interface IServiceProvider {

    /**
     * Returns the services this side offers on the channel, or null for none.
     */
    IService[] getLocalService(IChannel channel);

    /**
     * Returns a proxy for the named service of the other side, or null if this provider has none.
     */
    IService getServiceProxy(IChannel channel, String service_name);
}
