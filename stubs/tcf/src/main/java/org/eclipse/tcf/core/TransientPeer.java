/*
 * Stand-in for TCF's org.eclipse.tcf.core.TransientPeer, which no registry serves. Written from
 * its callers: a peer made from attributes, which a client opens a channel to.
 */
package org.eclipse.tcf.core;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IPeer;

/**
 * A peer known only by its attributes.
 */
public class TransientPeer implements IPeer {

    private final Map<String, String> fAttributes;

    public TransientPeer(Map<String, String> attributes) {
        fAttributes = Collections.unmodifiableMap(new HashMap<String, String>(attributes));
    }

    @Override
    public Map<String, String> getAttributes() {
        return fAttributes;
    }

    @Override
    public String getID() {
        return fAttributes.get(ATTR_ID);
    }

    @Override
    public String getName() {
        return fAttributes.get(ATTR_NAME);
    }

    /**
     * Connects to the peer's host and port and starts a channel over the connection. The channel
     * opens once both sides have announced their services.
     */
    public IChannel openChannel() throws IOException {
        Socket socket = new Socket(fAttributes.get(ATTR_IP_HOST), Integer.parseInt(fAttributes.get(ATTR_IP_PORT)));
        return new ChannelTCP(null, this, socket);
    }
}
