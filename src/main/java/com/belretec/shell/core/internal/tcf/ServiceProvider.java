/*
 * Supplies the command server service to TCF: the local service only on channels whose local peer
 * is a ServerThread.ServerPeer, and a client proxy for that service name on any channel.
 */
package com.belretec.shell.core.internal.tcf;

import com.belretec.shell.core.interfaces.ICommandServerService;

import org.eclipse.tcf.core.AbstractChannel;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IService;
import org.eclipse.tcf.protocol.IServiceProvider;

/**
 * ServiceProvider for {@link CommandServerService}
 *
 */
public class ServiceProvider implements IServiceProvider {

    /*
     * (non-Javadoc)
     * @see org.eclipse.tcf.protocol.IServiceProvider#getLocalService(org.eclipse.tcf.protocol.IChannel)
     */
    public IService[] getLocalService(IChannel channel) {

        // Returning null for other channels leaves them without this service, so only connections
        // accepted by the server thread expose it, each with its own service instance.
        if (channel instanceof AbstractChannel && channel.getLocalPeer() instanceof ServerThread.ServerPeer) {
            return new IService[] { new CommandServerService((AbstractChannel) channel) };
        }

        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.tcf.protocol.IServiceProvider#getServiceProxy(org.eclipse.tcf.protocol.IChannel,
     *      java.lang.String)
     */
    @SuppressWarnings("nls")
    public IService getServiceProxy(IChannel channel, String service_name) {

        // Only the command server service name yields a proxy, built for the given channel; any
        // other name gets null.
        if (ICommandServerService.NAME.equals(service_name)) {
            return new CommandServerProxy(channel);
        }

        return null;

    }

}
