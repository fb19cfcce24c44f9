package com.belretec.shell.core.activator;

import com.belretec.shell.core.internal.tcf.ServiceProvider;
import com.belretec.shell.core.internal.tcf.logging.LogManager;
import com.belretec.shell.core.ipc.IPC;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.tcf.protocol.Protocol;
import org.osgi.framework.BundleContext;

/**
 * The activator of the shell core plug-in. It registers the TCF service provider, so that each
 * channel gets the command server service, and offers logging and trace helpers.
 */
public class CoreBundleActivator extends Plugin {

    /** The bundle id. */
    private static final String PLUGIN_ID = "com.belretec.shell.core"; //$NON-NLS-1$

    /** The shared instance, set while the bundle is active. */
    private static CoreBundleActivator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        Protocol.addServiceProvider(new ServiceProvider());
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        IPC.getInstance().stop();
        LogManager.shutdown();
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance, or null if the bundle is not active.
     */
    public static CoreBundleActivator getDefault() {
        return plugin;
    }

    /**
     * Returns the bundle id.
     */
    public static String getUniqueIdentifier() {
        return PLUGIN_ID;
    }

    /**
     * Writes an error to the platform log.
     */
    public static void logError(String message, Throwable exception) {
        log(IStatus.ERROR, message, exception);
    }

    /**
     * Writes a warning to the platform log.
     */
    public static void logWarning(String message, Throwable exception) {
        log(IStatus.WARNING, message, exception);
    }

    /**
     * Writes an information to the platform log.
     */
    public static void logInfo(String message) {
        log(IStatus.INFO, message, null);
    }

    private static void log(int severity, String message, Throwable exception) {
        getDefault().getLog().log(new Status(severity, PLUGIN_ID, message, exception));
    }

    /**
     * Returns true if trace output is on: the platform runs in debug mode and, for a given trace
     * id (see ITraceIds), its option of this bundle is set to true.
     */
    public static boolean isDebugSlotEnabled(int slot, String traceId) {
        if (!Platform.inDebugMode()) {
            return false;
        }
        return traceId == null || Boolean.parseBoolean(Platform.getDebugOption(PLUGIN_ID + '/' + traceId));
    }

    /**
     * Writes a trace message to standard output.
     */
    public static void debug(String message, int slot, String traceId, int severity, Object source) {
        StringBuilder b = new StringBuilder("[").append(PLUGIN_ID); //$NON-NLS-1$
        if (traceId != null) {
            b.append('/').append(traceId);
        }
        b.append(" slot=").append(slot).append(" severity=").append(severity).append("] "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (source != null) {
            b.append(source.getClass().getSimpleName()).append(": "); //$NON-NLS-1$
        }
        System.out.println(b.append(message));
    }
}
