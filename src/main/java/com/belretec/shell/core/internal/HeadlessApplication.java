/*
 * Starts the IPC server in headless mode, prints its port and then blocks the application thread
 * until a shutdown is signalled; stop() sends that signal from the framework side.
 */
package com.belretec.shell.core.internal;

import com.belretec.shell.core.ipc.IPC;
import com.belretec.shell.core.nls.Messages;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.util.NLS;

/**
 * Runs the command server without a user interface until a client shuts it down, or until it
 * stayed idle for the keep-alive timeout.
 */
public class HeadlessApplication implements IApplication {

    @Override
    public Object start(IApplicationContext context) throws Exception {
        IPC ipc = IPC.getInstance();
        ipc.setHeadless(true);
        System.out.println(NLS.bind(Messages.HeadlessApplication_StartMessage, Messages.HeadlessApplication_Purpose));
        ipc.start();
        // If the server is not running after start, the application ends with exit code 1 instead
        // of waiting.
        if (!ipc.isRunning()) {
            System.err.println(Messages.HeadlessApplication_StartFailedMessage);
            return Integer.valueOf(1);
        }
        System.out.println(NLS.bind(Messages.HeadlessApplication_StartedMessage, Integer.toString(ipc.getServerPort())));

        // Returns after a shutdown notice such as the one stop() sends; the server is then stopped
        // before EXIT_OK is returned.
        ipc.waitForShutdown();
        ipc.stop();
        System.out.println(Messages.HeadlessApplication_ExitMessage);
        return IApplication.EXIT_OK;
    }

    @Override
    public void stop() {
        IPC.getInstance().notifyShutdown();
    }
}
