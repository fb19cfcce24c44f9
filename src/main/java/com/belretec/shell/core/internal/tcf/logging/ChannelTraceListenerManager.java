package com.belretec.shell.core.internal.tcf.logging;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.tcf.core.AbstractChannel;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.Protocol;

/**
 * Puts a {@link ChannelTraceListener} on each channel of the command server while it is open, so
 * that each connection is written to the log file of its remote peer.
 */
public final class ChannelTraceListenerManager {

    private static class LazyInstance {

        public static ChannelTraceListenerManager instance = new ChannelTraceListenerManager();
    }

    // The trace listener per channel, touched on the dispatch thread only
    private final Map<IChannel, ChannelTraceListener> listeners = new HashMap<IChannel, ChannelTraceListener>();

    ChannelTraceListenerManager() {
    }

    public static ChannelTraceListenerManager getInstance() {
        return LazyInstance.instance;
    }

    /**
     * Starts logging the channel: writes the opened message and adds the trace listener.
     */
    public void onChannelOpened(IChannel channel) {
        Assert.isTrue(Protocol.isDispatchThread(), "Illegal Thread Access"); //$NON-NLS-1$
        if (!(channel instanceof AbstractChannel) || listeners.containsKey(channel)) {
            return;
        }
        ChannelTraceListener listener = new ChannelTraceListener(channel);
        listeners.put(channel, listener);
        listener.onChannelOpened();
        ((AbstractChannel) channel).addTraceListener(listener);
    }

    /**
     * Takes the trace listener off the closed channel. The listener itself writes the closed
     * message when the channel tells it.
     */
    public void onChannelClosed(IChannel channel) {
        Assert.isTrue(Protocol.isDispatchThread(), "Illegal Thread Access"); //$NON-NLS-1$
        ChannelTraceListener listener = listeners.remove(channel);
        if (listener != null) {
            ((AbstractChannel) channel).removeTraceListener(listener);
        }
    }
}
