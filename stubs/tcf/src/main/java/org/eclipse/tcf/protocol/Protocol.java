/*
 * Stand-in for TCF's org.eclipse.tcf.protocol.Protocol, which no registry serves. Written from
 * the callers in com.belretec.shell.core: one event dispatch thread and the service providers.
 */
package org.eclipse.tcf.protocol;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.tcf.internal.core.ServiceManager;

/**
 * Entry point of the protocol: all channel work runs on its single event dispatch thread.
 */
public final class Protocol {

    private static volatile Thread fgDispatchThread;

    private static final ScheduledThreadPoolExecutor fgQueue = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "TCF Event Dispatcher"); //$NON-NLS-1$
        thread.setDaemon(true);
        fgDispatchThread = thread;
        return thread;
    });

    private static final String fgAgentID = UUID.randomUUID().toString();

    private Protocol() {
    }

    /**
     * Returns true if the calling thread is the event dispatch thread.
     */
    public static boolean isDispatchThread() {
        return Thread.currentThread() == fgDispatchThread;
    }

    /**
     * Queues the runnable on the dispatch thread.
     */
    public static void invokeLater(Runnable runnable) {
        fgQueue.execute(guard(runnable));
    }

    /**
     * Queues the runnable on the dispatch thread once the delay in milliseconds has passed.
     */
    public static void invokeLater(long delay, Runnable runnable) {
        fgQueue.schedule(guard(runnable), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the runnable on the dispatch thread and waits until it is done.
     */
    public static void invokeAndWait(Runnable runnable) {
        if (isDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            fgQueue.submit(runnable).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Returns the queue the dispatch thread serves.
     */
    public static Executor getEventQueue() {
        return fgQueue;
    }

    /**
     * Returns the identifier of this agent, fixed for the life of the process.
     */
    public static String getAgentID() {
        return fgAgentID;
    }

    /**
     * Registers a provider of local services and service proxies for the channels opened from now
     * on.
     */
    public static void addServiceProvider(IServiceProvider provider) {
        ServiceManager.addServiceProvider(provider);
    }

    /**
     * An exception must not end the dispatch thread, so it is printed and the queue goes on.
     */
    private static Runnable guard(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        };
    }
}
