/*
 * Runs a loopback-only TCP accept loop and hands each accepted local connection to TCF as a
 * channel. Accepting happens on this thread, but channel creation and all use of the two cached
 * peer fields happen on the TCF dispatch thread, which is why both peer getters assert that
 * thread. getServerPeer builds one peer for this server's port and reuses it for every channel,
 * while getTransientPeer describes the connecting client. Closing the server socket elsewhere ends
 * the loop, and the server peer is then disposed on the dispatch thread.
 */
package com.belretec.shell.core.internal.tcf;

import com.belretec.shell.core.activator.CoreBundleActivator;
import com.belretec.shell.core.interfaces.tracing.ITraceIds;
import com.belretec.shell.core.nls.Messages;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.util.NLS;
import org.eclipse.tcf.core.AbstractPeer;
import org.eclipse.tcf.core.ChannelTCP;
import org.eclipse.tcf.core.TransientPeer;
import org.eclipse.tcf.internal.core.ServiceManager;
import org.eclipse.tcf.protocol.IPeer;
import org.eclipse.tcf.protocol.Protocol;

public final class ServerThread extends Thread {

    /**
     * Marker subclass of AbstractPeer, so code that checks a channel's local peer, such as the
     * service provider's instanceof test, can tell channels opened by this server from other
     * channels.
     */
    public static class ServerPeer extends AbstractPeer {

        ServerPeer(Map<String, String> attrs) {
            super(attrs);
        }
    }

    private final ServerSocket socket;
    /**
     * Created lazily and read or cleared only on the TCF dispatch thread.
     */
    ServerPeer localPeer;
    private IPeer remotePeer;

    public ServerThread(ServerSocket socket) {
        Assert.isNotNull(socket);

        this.socket = socket;

        // The thread name carries the listening port, e.g. a socket on port 1534 gives
        // "ServerThread_1534".
        setName(ServerThread.class.getSimpleName() + "_" + socket.getLocalPort());
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket client = socket.accept();

                SocketAddress remoteAddress = client.getRemoteSocketAddress();
                // A remote that is an InetSocketAddress but not loopback is disconnected at once
                // and gets no channel.
                if (remoteAddress instanceof InetSocketAddress
                        && !((InetSocketAddress) remoteAddress).getAddress().isLoopbackAddress()) {
                    client.close();
                } else {
                    if (CoreBundleActivator.isDebugSlotEnabled(0, ITraceIds.TRACE_IPC)) {
                        CoreBundleActivator.debug("IPC: connect (local port = " + client.getLocalPort() //$NON-NLS-1$
                                + ",  remote port = " + client.getPort() + ")", 0, //$NON-NLS-1$ //$NON-NLS-2$
                                ITraceIds.TRACE_IPC, 1, this);
                    }

                    // ChannelTCP and the peer getters must run on the TCF dispatch thread, so the
                    // work is queued there; client is final so the callback can capture it.
                    Protocol.invokeLater(new Runnable() {

                        public void run() {
                            try {
                                new ChannelTCP(getServerPeer(), getTransientPeer(client.getPort()), client);
                            } catch (IOException e) {
                                CoreBundleActivator.logError(
                                        NLS.bind(Messages.IPCServerThread_error_tcfChannelCreate, e.getLocalizedMessage()),
                                        e);
                            }
                        }
                    });
                }

                // Leaves the loop without another accept once the server socket has been closed.
                if (socket.isClosed()) {
                    break;
                }
            }
        } catch (IOException e) {
            // Closing the socket makes a blocked accept throw, which is the normal shutdown path,
            // so the error is logged only while the socket is still open.
            if (!socket.isClosed()) {
                CoreBundleActivator.logError(
                        NLS.bind(Messages.IPCServerThread_error_accept, e.getLocalizedMessage()), e);
            }
        } finally {
            try {
                // invokeAndWait blocks this thread until the peer is disposed; it is skipped when
                // there is no event queue, and the catch covers a dispatcher that has already shut
                // down.
                if (Protocol.getEventQueue() != null) {
                    Protocol.invokeAndWait(new Runnable() {

                        public void run() {
                            if (localPeer != null) {
                                localPeer.dispose();
                                localPeer = null;
                            }
                        }
                    });
                }
            } catch (IllegalStateException e) {
                // The TCF event dispatch is no longer available
            }
        }
    }

    @SuppressWarnings("nls")
    IPeer getServerPeer() {
        Assert.isTrue(Protocol.isDispatchThread(), "Illegal Thread Access");
        if (localPeer == null) {
            Map<String, String> attrs = new HashMap<String, String>();
            String port = Integer.toString(socket.getLocalPort());
            attrs.put(IPeer.ATTR_ID, "TCP:127.0.0.1:" + port);
            attrs.put(IPeer.ATTR_SERVICE_MANAGER_ID, ServiceManager.getID());
            attrs.put(IPeer.ATTR_AGENT_ID, Protocol.getAgentID());
            attrs.put(IPeer.ATTR_NAME, "WrTool Command Server");
            attrs.put(IPeer.ATTR_OS_NAME, System.getProperty("os.name"));
            attrs.put(IPeer.ATTR_TRANSPORT_NAME, "TCP");
            attrs.put(IPeer.ATTR_IP_HOST, "127.0.0.1");
            attrs.put(IPeer.ATTR_IP_PORT, port);
            attrs.put(IPeer.ATTR_USER_NAME, System.getProperty("user.name"));
            localPeer = new ServerPeer(attrs);
        }
        return localPeer;
    }

    @SuppressWarnings("nls")
    IPeer getTransientPeer(int port) {
        Assert.isTrue(Protocol.isDispatchThread(), "Illegal Thread Access");
        // Built again when the client port changes, so every channel gets the peer of its own client.
        if (remotePeer == null || !Integer.toString(port).equals(remotePeer.getAttributes().get(IPeer.ATTR_IP_PORT))) {
            // E.g. a peer cached for port 50001 is reused on a second call with 50001 and replaced
            // when 50002 arrives; unlike the server peer it carries no agent or service manager
            // ID.
            Map<String, String> attrs = new HashMap<String, String>();
            attrs.put(IPeer.ATTR_ID, "TCP:127.0.0.1:" + port);
            attrs.put(IPeer.ATTR_NAME, "WrTool Command Server");
            attrs.put(IPeer.ATTR_TRANSPORT_NAME, "TCP");
            attrs.put(IPeer.ATTR_IP_HOST, "127.0.0.1");
            attrs.put(IPeer.ATTR_IP_PORT, Integer.toString(port));

            remotePeer = new TransientPeer(attrs);
        }
        return remotePeer;
    }
}
