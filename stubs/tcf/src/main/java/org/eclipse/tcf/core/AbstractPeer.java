/*
 * Stand-in for TCF's org.eclipse.tcf.core.AbstractPeer, which no registry serves.
 */
package org.eclipse.tcf.core;

import java.util.Map;

/**
 * A peer this process offers itself.
 */
public class AbstractPeer extends TransientPeer {

    public AbstractPeer(Map<String, String> attributes) {
        super(attributes);
    }

    /**
     * Nothing registers a peer here, so disposing it has nothing to release.
     */
    public void dispose() {
    }
}
