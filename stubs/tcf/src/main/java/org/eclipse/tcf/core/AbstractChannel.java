/*
 * Stand-in for TCF's org.eclipse.tcf.core.AbstractChannel, which no registry serves. Written from
 * the callers in com.belretec.shell.core: the channel states, services, listeners and messages,
 * independent of the transport that carries them.
 */
package org.eclipse.tcf.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.tcf.internal.core.ServiceManager;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IPeer;
import org.eclipse.tcf.protocol.IService;
import org.eclipse.tcf.protocol.IServiceProvider;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.JSON;
import org.eclipse.tcf.protocol.Protocol;

/**
 * A channel that exchanges typed messages with the other side. Each side first announces the
 * names of its local services (a hello message); once the other side's hello arrives, the remote
 * service proxies are created and the channel is open. Incoming messages are handled on the
 * dispatch thread.
 */
public abstract class AbstractChannel implements IChannel {

    /** Message types. */
    protected static final char HELLO = 'H', COMMAND = 'C', PROGRESS = 'P', RESULT = 'R', REJECTED = 'N', EVENT = 'E';

    /**
     * Observes all messages of a channel, and its closing.
     */
    public interface TraceListener {

        void onMessageReceived(char type, String token, String service, String name, byte[] data);

        void onMessageSent(char type, String token, String service, String name, byte[] data);

        void onChannelClosed(Throwable error);
    }

    private static final class Token implements IToken {

        final String fId;
        final ICommandListener fListener;

        Token(String id, ICommandListener listener) {
            fId = id;
            fListener = listener;
        }
    }

    private final IPeer fLocalPeer;
    private final IPeer fRemotePeer;
    private volatile int fState = STATE_OPENING;
    private final AtomicInteger fTokenCount = new AtomicInteger();

    private final List<IChannelListener> fChannelListeners = new CopyOnWriteArrayList<IChannelListener>();
    private final List<TraceListener> fTraceListeners = new CopyOnWriteArrayList<TraceListener>();
    private final Map<String, List<IEventListener>> fEventListeners = new ConcurrentHashMap<String, List<IEventListener>>();
    private final Map<String, ICommandServer> fCommandServers = new HashMap<String, ICommandServer>();
    private final Map<String, IService> fLocalServices = new LinkedHashMap<String, IService>();
    private final Map<String, IService> fRemoteServices = new HashMap<String, IService>();
    private final Map<String, Token> fPendingCommands = new ConcurrentHashMap<String, Token>();

    protected AbstractChannel(IPeer localPeer, IPeer remotePeer) {
        fLocalPeer = localPeer;
        fRemotePeer = remotePeer;
    }

    /**
     * Writes one message to the other side.
     */
    protected abstract void write(char type, String token, String service, String name, byte[] data) throws IOException;

    /**
     * Releases the transport once the channel is closed.
     */
    protected abstract void closeTransport();

    /**
     * Creates the local services from the registered providers and announces them. Runs on the
     * dispatch thread, once the transport can write.
     */
    protected void start() {
        for (IServiceProvider provider : ServiceManager.getServiceProviders()) {
            IService[] services = provider.getLocalService(this);
            if (services != null) {
                for (IService service : services) {
                    fLocalServices.put(service.getName(), service);
                }
            }
        }
        try {
            send(HELLO, null, null, null, JSON.toJSONSequence(new Object[] { fLocalServices.keySet() }));
        } catch (IOException e) {
            terminate(e);
        }
    }

    /**
     * Handles one message from the other side; must run on the dispatch thread.
     */
    protected void receive(char type, String token, String service, String name, byte[] data) throws IOException {
        if (fState == STATE_CLOSED) {
            return;
        }
        for (TraceListener listener : fTraceListeners) {
            listener.onMessageReceived(type, token, service, name, data);
        }
        switch (type) {
        case HELLO:
            for (Object serviceName : (List<?>) JSON.parseSequence(data)[0]) {
                for (IServiceProvider provider : ServiceManager.getServiceProviders()) {
                    IService proxy = provider.getServiceProxy(this, (String) serviceName);
                    if (proxy != null) {
                        fRemoteServices.put((String) serviceName, proxy);
                        break;
                    }
                }
            }
            fState = STATE_OPEN;
            for (IChannelListener listener : fChannelListeners) {
                listener.onChannelOpened();
            }
            break;
        case COMMAND:
            ICommandServer server = fCommandServers.get(service);
            Token command = new Token(token, null);
            if (server == null) {
                rejectCommand(command);
            } else {
                server.command(command, name, data);
            }
            break;
        case PROGRESS:
            Token running = fPendingCommands.get(token);
            if (running != null) {
                running.fListener.progress(running, data);
            }
            break;
        case RESULT:
        case REJECTED:
            Token done = fPendingCommands.remove(token);
            if (done == null) {
                break;
            }
            if (type == RESULT) {
                done.fListener.result(done, data);
            } else {
                done.fListener.terminated(done, new ErrorReport("Command rejected: " + service + ' ' + name, 1)); //$NON-NLS-1$
            }
            break;
        case EVENT:
            List<IEventListener> listeners = fEventListeners.get(service);
            if (listeners != null) {
                for (IEventListener listener : listeners) {
                    listener.event(name, data);
                }
            }
            break;
        default:
            throw new IOException("Unknown message type: " + type); //$NON-NLS-1$
        }
    }

    private void send(char type, String token, String service, String name, byte[] data) {
        if (fState == STATE_CLOSED) {
            return;
        }
        try {
            write(type, token, service, name, data);
        } catch (IOException e) {
            terminate(e);
            return;
        }
        for (TraceListener listener : fTraceListeners) {
            listener.onMessageSent(type, token, service, name, data);
        }
    }

    @Override
    public int getState() {
        return fState;
    }

    @Override
    public IPeer getLocalPeer() {
        return fLocalPeer;
    }

    @Override
    public IPeer getRemotePeer() {
        return fRemotePeer;
    }

    @Override
    public void addChannelListener(IChannelListener listener) {
        fChannelListeners.add(listener);
    }

    @Override
    public void removeChannelListener(IChannelListener listener) {
        fChannelListeners.remove(listener);
    }

    public void addTraceListener(TraceListener listener) {
        fTraceListeners.add(listener);
    }

    public void removeTraceListener(TraceListener listener) {
        fTraceListeners.remove(listener);
    }

    @Override
    public void addEventListener(IService service, IEventListener listener) {
        fEventListeners.computeIfAbsent(service.getName(), n -> new CopyOnWriteArrayList<IEventListener>()).add(listener);
    }

    @Override
    public void removeEventListener(IService service, IEventListener listener) {
        List<IEventListener> listeners = fEventListeners.get(service.getName());
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void addCommandServer(IService service, ICommandServer server) {
        fCommandServers.put(service.getName(), server);
    }

    @Override
    public void removeCommandServer(IService service, ICommandServer server) {
        fCommandServers.remove(service.getName(), server);
    }

    @Override
    public IService getLocalService(String name) {
        return fLocalServices.get(name);
    }

    @Override
    public IService getRemoteService(String name) {
        return fRemoteServices.get(name);
    }

    @Override
    public IToken sendCommand(IService service, String name, byte[] args, ICommandListener listener) {
        // This stub creates and sends the command in any channel state, and its send drops the
        // message silently once the channel is closed. TCF's AbstractChannel instead throws an
        // Error when sendCommand is called while the channel is still opening or already closed.
        Token token = new Token(Integer.toString(fTokenCount.incrementAndGet()), listener);
        fPendingCommands.put(token.fId, token);
        send(COMMAND, token.fId, service.getName(), name, args);
        return token;
    }

    @Override
    public void sendProgress(IToken token, byte[] data) {
        send(PROGRESS, ((Token) token).fId, null, null, data);
    }

    @Override
    public void sendResult(IToken token, byte[] data) {
        send(RESULT, ((Token) token).fId, null, null, data);
    }

    @Override
    public void rejectCommand(IToken token) {
        send(REJECTED, ((Token) token).fId, null, null, new byte[0]);
    }

    @Override
    public void sendEvent(IService service, String name, byte[] data) {
        send(EVENT, null, service.getName(), name, data);
    }

    @Override
    public void close() {
        terminate(null);
    }

    /**
     * Closes the channel: the transport is released, pending commands end with an error, then the
     * trace listeners and the channel listeners are told, on the dispatch thread.
     */
    @Override
    public void terminate(final Throwable error) {
        if (!Protocol.isDispatchThread()) {
            Protocol.invokeLater(() -> terminate(error));
            return;
        }
        if (fState == STATE_CLOSED) {
            return;
        }
        fState = STATE_CLOSED;
        closeTransport();
        Exception reason = error instanceof Exception ? (Exception) error : new IOException("Channel closed"); //$NON-NLS-1$
        for (Token token : fPendingCommands.values().toArray(new Token[0])) {
            token.fListener.terminated(token, reason);
        }
        fPendingCommands.clear();
        for (TraceListener listener : fTraceListeners) {
            listener.onChannelClosed(error);
        }
        for (IChannelListener listener : fChannelListeners) {
            listener.onChannelClosed(error);
        }
    }
}
