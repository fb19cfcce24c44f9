/*
 * Stand-in for TCF's org.eclipse.tcf.protocol.IChannel, which no registry serves. Written from
 * the callers in com.belretec.shell.core.
 */
package org.eclipse.tcf.protocol;

/**
 * A communication channel between two peers. All methods are meant for the dispatch thread.
 */
public interface IChannel {

    /** The channel is connected but the two sides have not yet exchanged their services. */
    int STATE_OPENING = 0;

    /** The channel carries commands, results and events. */
    int STATE_OPEN = 1;

    /** The channel is closed and carries nothing more. */
    int STATE_CLOSED = 2;

    int getState();

    IPeer getLocalPeer();

    IPeer getRemotePeer();

    void addChannelListener(IChannelListener listener);

    void removeChannelListener(IChannelListener listener);

    /**
     * Listens to the events the other side sends for the given service.
     */
    void addEventListener(IService service, IEventListener listener);

    void removeEventListener(IService service, IEventListener listener);

    /**
     * Serves the commands the other side sends for the given local service.
     */
    void addCommandServer(IService service, ICommandServer server);

    void removeCommandServer(IService service, ICommandServer server);

    /**
     * Returns the service this side offers under the name, or null.
     */
    IService getLocalService(String name);

    /**
     * Returns the proxy of the service the other side offers under the name, or null.
     */
    IService getRemoteService(String name);

    /**
     * Sends a command to the other side; the listener receives its progress and its result.
     */
    IToken sendCommand(IService service, String name, byte[] args, ICommandListener listener);

    void sendProgress(IToken token, byte[] data);

    void sendResult(IToken token, byte[] data);

    /**
     * Answers a command that no command server of this side can serve.
     */
    void rejectCommand(IToken token);

    void sendEvent(IService service, String name, byte[] data);

    /**
     * Closes the channel normally.
     */
    void close();

    /**
     * Closes the channel because of the given error.
     */
    void terminate(Throwable error);

    interface IChannelListener {

        void onChannelOpened();

        void onChannelClosed(Throwable error);
    }

    interface IEventListener {

        void event(String name, byte[] data);
    }

    interface ICommandServer {

        void command(IToken token, String name, byte[] data);
    }

    interface ICommandListener {

        void progress(IToken token, byte[] data);

        void result(IToken token, byte[] data);

        void terminated(IToken token, Exception error);
    }
}
