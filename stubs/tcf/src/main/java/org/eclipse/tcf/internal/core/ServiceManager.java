/*
 * Stand-in for TCF's org.eclipse.tcf.internal.core.ServiceManager, which no registry serves.
 * Written from its callers: the identifier of the service manager and the registered providers.
 */
package org.eclipse.tcf.internal.core;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.tcf.protocol.IServiceProvider;

/**
 * Keeps the service providers that each new channel asks for its services.
 */
public final class ServiceManager {

    private static final String fgID = UUID.randomUUID().toString();

    private static final List<IServiceProvider> fgProviders = new CopyOnWriteArrayList<IServiceProvider>();

    private ServiceManager() {
    }

    public static String getID() {
        return fgID;
    }

    public static void addServiceProvider(IServiceProvider provider) {
        fgProviders.add(provider);
    }

    public static List<IServiceProvider> getServiceProviders() {
        return fgProviders;
    }
}
