package com.belretec.shell.core.internal.tcf.logging;

import com.belretec.shell.core.nls.Messages;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.osgi.util.NLS;
import org.eclipse.tcf.core.AbstractChannel;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IPeer;

/**
 * Writes the traffic of one channel into the log file of its remote peer: the opened message,
 * one line per message sent or received, and the closed message. All writing happens on the log
 * thread of the {@link LogManager}.
 */
class ChannelTraceListener implements AbstractChannel.TraceListener {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"); //$NON-NLS-1$

    private final IChannel channel;
    private final IPeer peer;

    ChannelTraceListener(IChannel channel) {
        this.channel = channel;
        this.peer = channel.getRemotePeer();
    }

    void onChannelOpened() {
        write(NLS.bind(Messages.ChannelTraceListener_channelOpened_message, peerName(channel.getLocalPeer()), peerName(peer)), false);
    }

    @Override
    public void onMessageReceived(char type, String token, String service, String name, byte[] data) {
        write(format("<<", type, token, service, name, data), false); //$NON-NLS-1$
    }

    @Override
    public void onMessageSent(char type, String token, String service, String name, byte[] data) {
        write(format(">>", type, token, service, name, data), false); //$NON-NLS-1$
    }

    @Override
    public void onChannelClosed(Throwable error) {
        write(NLS.bind(Messages.ChannelTraceListener_channelClosed_message, peerName(peer),
            error != null ? error.getLocalizedMessage() : "-"), true); //$NON-NLS-1$
    }

    private static String peerName(IPeer peer) {
        return peer != null ? peer.getID() : "-"; //$NON-NLS-1$
    }

    /**
     * One line per message: direction, type, token, service, name and the data, whose zero byte
     * separators are shown as blanks.
     */
    private static String format(String direction, char type, String token, String service, String name, byte[] data) {
        StringBuilder b = new StringBuilder(direction).append(' ').append(type);
        for (String part : new String[] { token, service, name }) {
            if (part != null) {
                b.append(' ').append(part);
            }
        }
        if (data != null && data.length > 0) {
            b.append(' ').append(new String(data, StandardCharsets.UTF_8).replace('\0', ' ').trim());
        }
        return b.toString();
    }

    private void write(String text, final boolean close) {
        final String line = TIME.format(LocalDateTime.now()) + ' ' + text + '\n';
        LogManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LogManager manager = LogManager.getInstance();
                FileWriter writer = manager.getWriter(peer);
                if (writer != null) {
                    try {
                        writer.write(line);
                        writer.flush();
                    } catch (IOException e) {
                        // the line is lost, the log goes on
                    }
                }
                if (close) {
                    manager.closeWriter(peer);
                }
            }
        });
    }
}
