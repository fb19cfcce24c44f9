/*
 * Declares the import command's single required epf file parameter and reports import mode to the
 * shared preferences base.
 */
package com.belretec.shell.core.commands;

/**
 * Imports eclipse preferences from an epf file.
 * 
 */
public class ImportPreferencesCommand extends AbstractPreferencesCommand
{
    @Override
    protected void declareParameters(CmdParameterFactory factory)
    {
        fDestination = factory.parameter("<epf_file>", true, "epf file to import");
    }
    
    @Override
    protected boolean isImport()
    {
        return true;
    }
}
