/*
 * Stand-in for TCF's org.eclipse.tcf.protocol.IService, which no registry serves.
 */
package org.eclipse.tcf.protocol;

/**
 * A service, local or the proxy of a remote one, known on a channel by its name.
 */
public interface IService {

    String getName();
}
