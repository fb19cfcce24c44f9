/*
 * Runs shell command requests one at a time on this thread. schedule appends a Task to
 * messageQueue and wakes the thread. run takes the head task, marks it as currentTask and calls
 * its execute with a wrapping callback. run then blocks on taskLock until taskDone clears
 * currentTask, so the next command starts only after the previous one reports completion. taskDone
 * may be called from any thread. onInputEvent forwards channel input to the running command, or on
 * an INTERRUPT operation cancels a queued task for that channel. Start and completion times are
 * reported through the service's timing method.
 */
package com.belretec.shell.core.ipc;

import com.belretec.shell.core.activator.CoreBundleActivator;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.IShellService;
import com.belretec.shell.core.internal.service.ShellService;
import com.belretec.shell.core.nls.Messages;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.tcf.core.AbstractChannel;
import org.eclipse.tcf.protocol.IToken;

/**
 * This thread is responsible for serializing incoming command requests.
 */

public final class IPCProcessorThread extends Thread {

    /**
     * One queued request. params and execCtx are not checked and may be null. taskDoneCalled is
     * volatile because the completion callback may run on another thread.
     */
    private static class Task {
        public final IToken token;
        public final IShellService service;
        public final ICommand cmd;
        public final String[] params;
        public final Map<String, String> execCtx;
        public final ICommand.DoneExecute done;
        public volatile boolean taskDoneCalled;

        public Task(IToken token, IShellService service, ICommand cmd, String[] params, Map<String,String> execCtx,
            ICommand.DoneExecute done) {
            Assert.isNotNull(token);
            Assert.isNotNull(service);
            Assert.isNotNull(cmd);
            Assert.isNotNull(done);
            this.token = token;
            this.service = service;
            this.cmd = cmd;
            this.params = params;
            this.execCtx = execCtx;
            this.done = done;
        }
    }

    // The queue of tasks waiting to be executed
    // -------------------------------------------------------------------------------
    private final LinkedList<Task> messageQueue = new LinkedList<Task>();

    // The running task for which a response is pending
    private volatile Task currentTask;
    /**
     * Kept apart from the messageQueue lock so that waiting for a command to finish does not block
     * schedule or onInputEvent.
     */
    private final Object taskLock = new Object();

    public IPCProcessorThread() {

        setName(IPCProcessorThread.class.getSimpleName());
    }

    /**
     * May be called from any thread; notify suffices because only this thread waits on
     * messageQueue.
     */
    public void schedule(IToken token, IShellService service, ICommand cmd, String[] params,
            Map<String, String> execCtx, ICommand.DoneExecute done) {
        Assert.isNotNull(token);
        Assert.isNotNull(service);
        Assert.isNotNull(cmd);
        Assert.isNotNull(done);
        synchronized (messageQueue) {
            Task task = new Task(token, service, cmd, params, execCtx, done);
            messageQueue.add(task);
            messageQueue.notify();
        }
    }

    @Override
    public void interrupt() {
        // super.interrupt sets the flag that run checks. The notify under the queue lock also
        // wakes a run loop that is waiting on an empty queue.
        super.interrupt();
        synchronized (messageQueue) {
            messageQueue.notify();
        }
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            Task task = null;
            synchronized (messageQueue) {
                // An interrupt during the wait ends the loop. A wakeup that finds the queue still
                // empty, or finds the thread interrupted, leaves task null, so the loop checks
                // again.
                if (messageQueue.isEmpty()) {
                    try {
                        messageQueue.wait();
                    }
                    catch (InterruptedException x) {
                        break;
                    }
                }
                if (!isInterrupted() && !messageQueue.isEmpty()) {
                    task = messageQueue.removeFirst();
                }
            }
            if (task == null) {
                continue;
            }
            ICommand cmd = task.cmd;
            Assert.isNotNull(cmd);
            // Set before execute so onInputEvent can route input to this command and taskDone has
            // something to clear.
            currentTask = task;
            long started = System.currentTimeMillis();
            // The start is reported with a duration of 0; completion later reports the elapsed
            // time.
            task.service.timing(Messages.IPCProcessorThread_info_cmd_started, started, 0L);

            try {
                cmd.setExecutionContext(task.execCtx);
                final Task finTask = task;
                // The executing flag is static on AbstractCommand and is cleared again in
                // taskDone.
                AbstractCommand.setExecuting(true); // flag command executing immediately prior to doing so
                cmd.execute(
                    task.token,
                    task.service,
                    task.params,
                    new ICommand.DoneExecute() {
                        @Override
                        public void doneExecute(Throwable error, Object result) {
                            // Later calls to the callback are logged with a stack trace and
                            // ignored, so done is not called again.
                            if (finTask.taskDoneCalled) {
                                CoreBundleActivator.logError(cmd.getClass().getName() + ": Second call to doneExecute()", new Exception());  //$NON-NLS-1$
                                return;
                            }
                            taskDone(finTask, error, result);
                            long stopped = System.currentTimeMillis();
                            // Elapsed time is the stop time minus the start time, e.g. started
                            // 1000 and stopped 1250 gives 250.
                            finTask.service.timing(Messages.IPCProcessorThread_info_cmd_complete, stopped, stopped - started);
                        }

                        @Override
                        protected void finalize() throws Throwable {
                            if (!finTask.taskDoneCalled) {
                                String msg = cmd.getClass().getName() + ": Missing call to doneExecute()";  //$NON-NLS-1$
                                taskDone(finTask, new Exception(msg), null);
                            }
                            super.finalize();
                        }
                    });

                // Wait until this task is served
                synchronized (taskLock) {
                    // The loop tolerates spurious wakeups. If the command completed synchronously
                    // inside execute, currentTask is already null and no wait happens.
                    while (currentTask != null) {
                        taskLock.wait();
                    }
                }
            }
            catch (Exception e) {
                // Reached on an exception from execute or an interrupt during the wait. An
                // unfinished task is completed with that exception, and the loop then rechecks
                // isInterrupted.
                CoreBundleActivator.logError("Unexpected exception: ", e); //$NON-NLS-1$
                // Ensure we get out of the loop and finish the task
                if (!task.taskDoneCalled) {
                    taskDone(task, e, null);
                }
            }
        }
    }

    /**
     * The executing flag, then currentTask are cleared first, so the loop is released only after
     * the flag. The caller's callback then runs outside taskLock.
     */
    void taskDone(Task finTask, Throwable error, Object result) {
        AbstractCommand.setExecuting(false); // flag command no longer executing once executing complete
        synchronized (taskLock) {
            currentTask = null;
            taskLock.notify();
        }
        finTask.taskDoneCalled = true;
        finTask.done.doneExecute(error, result);
    }

    public void onInputEvent(AbstractChannel channel, String type, Object value) {
        // Reads the volatile field once, so the check and the forwarding use the same task.
        Task task = currentTask;
        if (task != null && task.service instanceof ShellService &&  channel == ((ShellService) task.service).getChannel()) {
            task.cmd.onInputEvent(type, value);
        } else if ("operation".equals(type) && "INTERRUPT".equals(value)) { //$NON-NLS-1$ //$NON-NLS-2$
            synchronized (messageQueue) {
                for (Iterator<Task> i = messageQueue.iterator(); i.hasNext();) {
                    task = i.next();
                    if (task.service instanceof ShellService &&  channel == ((ShellService) task.service).getChannel()) {
                        i.remove();
                        task.done.doneExecute(null, Messages.IPCProcessorThread_commandCanceled);
                        break;
                    }
                }
            }
        }
    }
}
