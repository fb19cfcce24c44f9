/*
 * Test helper that opens a TCP channel to the command server and turns the asynchronous service
 * calls into blocking ones. connect does the channel setup on the TCF dispatch thread and waits
 * for the open; each later call queues its work there and waits on a CompletableFuture with a
 * timeout. The dispatch thread appends progress, echo and timing events to copy-on-write lists, so
 * test threads can read them at any time. close closes the channel and waits until the close is
 * reported.
 */
package com.belretec.shell.core.tests;

import com.belretec.shell.core.interfaces.ICommandServerService;
import com.belretec.shell.core.internal.tcf.ServiceProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.tcf.core.AbstractChannel;
import org.eclipse.tcf.core.Command;
import org.eclipse.tcf.core.TransientPeer;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IPeer;
import org.eclipse.tcf.protocol.JSON;
import org.eclipse.tcf.protocol.Protocol;

/**
 * A client of the command server over a loopback channel, through the TCF stand-in and the
 * CommandServer service proxy. It records the progress, echo and timing events it receives.
 */
final class Client implements AutoCloseable {

    static {
        // Registers the service provider once, when the class loads, before any connect opens a
        // channel.
        Protocol.addServiceProvider(new ServiceProvider());
    }

    /** The answer to a command: an error, or else a result. */
    static final class Reply {
        final Exception error;
        final Object result;

        Reply(Exception error, Object result) {
            this.error = error;
            this.result = result;
        }

        String message() {
            return error == null ? null : error.getMessage();
        }

        /**
         * Throws AssertionError with the error text for a failed reply, so a test fails at this
         * call; a result that is not a Map throws ClassCastException here, and null is returned as
         * is.
         */
        @SuppressWarnings("unchecked")
        Map<String, Object> map() {
            if (error != null) {
                throw new AssertionError(error.getMessage());
            }
            return (Map<String, Object>) result;
        }
    }

    final IChannel channel;
    /**
     * Set on the dispatch thread when the channel opens, before connect's future completes, so
     * callers of connect see it set.
     */
    ICommandServerService service;
    final List<String> progress = new CopyOnWriteArrayList<String>();
    final List<String> echoes = new CopyOnWriteArrayList<String>();
    final List<String> timings = new CopyOnWriteArrayList<String>();
    /**
     * Completed with the close error, or null, once the channel reports that it closed.
     */
    final CompletableFuture<Throwable> closed = new CompletableFuture<Throwable>();

    private Client(IChannel channel) {
        this.channel = channel;
    }

    static Client connect(int port) throws Exception {
        return connect("localhost", port);
    }

    static Client connect(String host, int port) throws Exception {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put(IPeer.ATTR_ID, "TCP:" + host + ":" + port);
        attributes.put(IPeer.ATTR_IP_HOST, host);
        attributes.put(IPeer.ATTR_IP_PORT, Integer.toString(port));
        CompletableFuture<Client> opened = new CompletableFuture<Client>();
        Protocol.invokeLater(() -> {
            try {
                Client client = new Client(new TransientPeer(attributes).openChannel());
                ((AbstractChannel) client.channel).addTraceListener(new AbstractChannel.TraceListener() {
                    public void onMessageReceived(char type, String token, String service, String name, byte[] data) {
                        if (type == 'P') {
                            try {
                                // A first element that is not a String throws ClassCastException,
                                // which is caught and recorded as its text instead.
                                client.progress.add((String) JSON.parseSequence(data)[0]);
                            } catch (Exception e) {
                                client.progress.add(e.toString());
                            }
                        }
                    }
                    public void onMessageSent(char type, String token, String service, String name, byte[] data) {
                    }
                    public void onChannelClosed(Throwable error) {
                    }
                });
                client.channel.addChannelListener(new IChannel.IChannelListener() {
                    public void onChannelOpened() {
                        client.service = (ICommandServerService) client.channel.getRemoteService(ICommandServerService.NAME);
                        client.service.addListener(new ICommandServerService.CommandServerServiceListener() {
                            public void echo(String s) {
                                client.echoes.add(s);
                            }
                            public void timing(String label, long time, int result) {
                                client.timings.add(label);
                            }
                            public void commandListChanged() {
                            }
                        });
                        // Completed only after service and its listener are set, so a returned
                        // client is ready for commands.
                        opened.complete(client);
                    }
                    public void onChannelClosed(Throwable error) {
                        // Has no effect once the client was handed out; it fails connect only when
                        // the channel closes before it opened.
                        opened.completeExceptionally(new IllegalStateException("channel closed", error));
                        client.closed.complete(error);
                    }
                });
            } catch (Exception e) {
                opened.completeExceptionally(e);
            }
        });
        // Gives a TimeoutException after 30 seconds, or an ExecutionException wrapping the open
        // failure.
        return opened.get(30, TimeUnit.SECONDS);
    }

    /** Sends a command line with the given execution context and returns the future reply. */
    CompletableFuture<Reply> send(Map<String, String> context, String... line) {
        CompletableFuture<Reply> reply = new CompletableFuture<Reply>();
        // The reply is never completed exceptionally: an error travels inside Reply, so tests
        // check message() or map().
        Protocol.invokeLater(() -> service.execute(line, context, (token, error, result) -> reply.complete(new Reply(error, result))));
        return reply;
    }

    Reply run(String... line) throws Exception {
        // Runs with a null context and waits up to 60 seconds.
        return send(null, line).get(60, TimeUnit.SECONDS);
    }

    /** Sends a command of the CommandServer service as it is; the reply holds the sequence that answers it. */
    Reply command(String name, Object[] args) throws Exception {
        CompletableFuture<Reply> reply = new CompletableFuture<Reply>();
        Protocol.invokeLater(() -> new Command(channel, service, name, args) {
            public void done(Exception error, Object[] result) {
                // A transport error wins; without one, the first element of the answer is turned
                // into an error by toError, and the whole sequence is kept as the result.
                reply.complete(new Reply(error != null ? error : toError(result[0]), result));
            }
        });
        return reply.get(60, TimeUnit.SECONDS);
    }

    Map<String, Object> capabilities() throws Exception {
        CompletableFuture<Map<String, Object>> reply = new CompletableFuture<Map<String, Object>>();
        Protocol.invokeLater(() -> service.getCapabilities((token, error, capabilities) -> {
            if (error != null) {
                // Unlike send, a failure completes the future exceptionally, so get throws
                // ExecutionException.
                reply.completeExceptionally(error);
            } else {
                reply.complete(capabilities);
            }
        }));
        return reply.get(60, TimeUnit.SECONDS);
    }

    /** Sends an input event, such as ["operation", "INTERRUPT"]. */
    void input(Object... args) throws Exception {
        byte[] data = JSON.toJSONSequence(args);
        // The arguments are encoded on the caller's thread; invokeAndWait returns once the event
        // has been handed to the channel.
        Protocol.invokeAndWait(() -> channel.sendEvent(service, "input", data));
    }

    @Override
    public void close() throws Exception {
        // Closes on the dispatch thread, then waits up to 30 seconds for onChannelClosed to
        // complete closed.
        Protocol.invokeAndWait(channel::close);
        closed.get(30, TimeUnit.SECONDS);
    }
}
