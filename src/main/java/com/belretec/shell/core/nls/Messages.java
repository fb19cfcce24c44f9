/*
 * Holds the shell's user-facing message texts as public static String fields, filled from a
 * properties bundle when the class is first loaded. The static block at the end calls
 * NLS.initializeMessages, which sets each field to the value of the bundle key with the same name,
 * so callers only read the fields.
 */
package com.belretec.shell.core.nls;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized Strings
 */
public class Messages extends NLS {
    /**
     * Base name of the properties bundle, loaded through the class loader, so it must match the
     * bundle file's package path. The NON-NLS marker keeps Eclipse tooling from flagging this
     * literal as text that needs translating.
     */
    private static final String BUNDLE_NAME = "com.belretec.shell.core.nls.Messages"; //$NON-NLS-1$
    /**
     * NLS matches fields to keys by exact name, so renaming a field needs the same change to its
     * key in the bundle. A field with no matching key gets a placeholder text instead of a real
     * message.
     */
    public static String Extension_error_missingRequiredAttribute;
    public static String Extension_error_duplicateExtension;
    public static String Extension_error_duplicateExtension2;
    public static String Extension_error_invalidExtensionPoint;
    public static String Extension_error_invalidExtensionPoint2;
    public static String Extension_error_invalidExtensionPoint3;
    public static String IPC_error_start;
    public static String IPC_error_stop;
    public static String IPC_error_write;
    public static String IPC_error_delete;
    public static String IPCServerThread_error_tcfChannelCreate;
    public static String IPCServerThread_error_accept;
    public static String IPCProcessorThread_commandCanceled;
    public static String IPCProcessorThread_error_param_validation;
    public static String IPCProcessorThread_info_cmd_started;
    public static String IPCProcessorThread_info_cmd_complete;
    public static String CmdOption_error_missingArg;
    public static String CmdVarargParameter_errorMissingArgs;
    public static String CommandServer_error_cmd_missing;
    public static String CommandServer_error_cmd_notfound;
    public static String CommandServer_error_internal;
    public static String CommandServer_error_nocmd_after_group;
    public static String CommandServer_command_unsuccessful;
    public static String CommandServer_helpForMoreInformation;
    public static String HelpPrintCommand_error_cmd_notfound;
    public static String HelpPrintCommand_no_help_available;
    public static String CommandGroupDefaultHelpHandler_no_commands_in_group;
    public static String HeadlessApplication_Purpose;
    public static String HeadlessApplication_StartMessage;
    public static String HeadlessApplication_StartedMessage;
    public static String HeadlessApplication_StartFailedMessage;
    public static String HeadlessApplication_ExitMessage;
    public static String AbstractCmdParameter_error_missingArg;
    public static String AbstractCommand_savingWorkspace;
    public static String AbstractCommand_workspaceSaved;
    public static String AbstractCommand_CouldNotSaveWorkspace;
    public static String AbstractCommand_error_unexpectedArgument;
    public static String AbstractCommand_forMoreInformation;
    public static String AbstractCommand_helpForMoreInformation;
    public static String AbstractPreferencesCommand_error_fileExists;
    public static String AbstractPreferencesCommand_error_fileNotFound;
    public static String LogManager_error_renameFailed;
    public static String ChannelTraceListener_channelOpened_message;
    /**
     * Only public static non-final String fields are filled, so a new message must be declared
     * like these and given a key in the bundle.
     */
    public static String ChannelTraceListener_channelClosed_message;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
