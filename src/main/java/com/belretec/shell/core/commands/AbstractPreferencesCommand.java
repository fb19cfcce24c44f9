package com.belretec.shell.core.commands;

import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.nls.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.osgi.util.NLS;

/**
 * Superclass of the commands that export eclipse preferences to an epf file or import them from
 * one. The file is resolved against the current working directory.
 */
public abstract class AbstractPreferencesCommand extends AbstractCommand
{
    /**
     * Flag that allows an export to overwrite an existing file; null for the import.
     */
    protected CmdFlag fParForce;

    /**
     * The epf file.
     */
    protected CmdParameter fDestination;

    /**
     * Returns true to import the file, false to export to it.
     */
    protected abstract boolean isImport();

    @Override
    protected void execute(ICommand.DoneExecute done)
    {
        IPath path = getPath(fDestination.getValue(), false);
        File file = path.toFile();
        IPreferencesService service = Platform.getPreferencesService();
        try
        {
            if (isImport())
            {
                if (!file.isFile())
                {
                    reportError(done, NLS.bind(Messages.AbstractPreferencesCommand_error_fileNotFound, path.toOSString()));
                    return;
                }
                try (InputStream in = new FileInputStream(file))
                {
                    IStatus status = service.importPreferences(in);
                    if (!status.isOK())
                    {
                        reportError(done, status.getMessage());
                        return;
                    }
                }
            }
            else
            {
                // An existing file is only replaced when -force is given.
                if (file.exists() && !fParForce.isMatched())
                {
                    reportError(done, NLS.bind(Messages.AbstractPreferencesCommand_error_fileExists, path.toOSString(), fParForce.getName()));
                    return;
                }
                try (OutputStream out = new FileOutputStream(file))
                {
                    service.exportPreferences(service.getRootNode(), out, null);
                }
            }
        }
        catch (Exception e)
        {
            reportError(done, e);
            return;
        }
        reportSuccess(done, path.toOSString());
    }
}
