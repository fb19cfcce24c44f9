/*
 * Declares the export command's parameters, a "-force" overwrite flag and a required destination
 * file, and reports export mode to the shared preferences base.
 */
package com.belretec.shell.core.commands;

/**
 * Exports eclipse preferences to an epf file.
 * 
 */
public class ExportPreferencesCommand extends AbstractPreferencesCommand
{
    @Override
    protected void declareParameters(CmdParameterFactory factory)
    {
        fParForce = factory.flag("-force", "overwrite existing preference file");
        fDestination = factory.parameter("<epf_file>", true, "destination epf file for export");
    }

    @Override
    protected boolean isImport()
    {
        return false;
    }
}
