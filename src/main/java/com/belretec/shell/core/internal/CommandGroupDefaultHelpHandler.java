/*
 * Builds help for a command group from the name-to-description map that
 * HelpListCommandsCommand.getGroupCommands returns; includeHidden is passed straight to that call.
 * formatHelp renders plain text: the group description and purpose come first, each followed by a
 * blank line, then one aligned "name: description" row per command, sorted by name.
 * getStructuredHelp carries the same sorted pairs plus the raw description and purpose in a
 * StructuredHelp.
 */
package com.belretec.shell.core.internal;

import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.interfaces.ICommandGroupHelpHandler;
import com.belretec.shell.core.interfaces.StructuredHelp;
import com.belretec.shell.core.internal.commands.HelpListCommandsCommand;
import com.belretec.shell.core.nls.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.util.NLS;

/**
 * The default help handler for a command group.
 * It returns the commands defined inside the group, hidden ones only if requested.
 */
public class CommandGroupDefaultHelpHandler implements ICommandGroupHelpHandler {

    public String formatHelp(ICommandGroup commandGroup, boolean includeHidden, int maxFormatWidth) {
        Assert.isNotNull(commandGroup);
        
        HelpListCommandsCommand cmd = new HelpListCommandsCommand();
        Map<String,String> commands = cmd.getGroupCommands(commandGroup, includeHidden);
        // The names are copied into an array so they can be sorted by natural String order, which
        // is case-sensitive: "Zip" sorts before "add".
        String[] commandNames = commands.keySet().toArray(new String[commands.keySet().size()]);
        // sort by command name alphabetically...
        Arrays.sort(commandNames, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        // calc for each command name the longest name
        int maxLength = 0;
        for (String commandName : commandNames) {
           maxLength = Math.max(maxLength, commandName.length());
        }
        // The name column is the longest name plus two. For the names "ls" and "copy" it is 6, so
        // "ls" gets four blanks before ": ".
        maxLength += 2;
        StringBuilder out = new StringBuilder();
        String groupDescription = commandGroup.getDescription();
        if (groupDescription != null && !"".equals(groupDescription.trim())) { //$NON-NLS-1$
            // The description is trimmed and made sentence-like before it is wrapped to
            // maxFormatWidth.
            String[] lines = HelpUtils.split(formatDescriptionForLongHelp(groupDescription.trim()), maxFormatWidth);
            for (String line : lines) {
                out.append(line).append("\n"); //$NON-NLS-1$
            }
            out.append("\n"); //$NON-NLS-1$
        }
        String groupPurpose = commandGroup.getPurpose();
        if (groupPurpose != null && !"".equals(groupPurpose)) { //$NON-NLS-1$
            // The purpose is wrapped as given, without the capitalising and period rule used for
            // the description.
            String[] lines = HelpUtils.split(groupPurpose.trim(), maxFormatWidth);
            for (String line : lines) {
                out.append(line).append("\n"); //$NON-NLS-1$
            }
            out.append("\n"); //$NON-NLS-1$
        }
        
        for (String commandName : commandNames) {
            StringBuilder b = new StringBuilder(commandName);
            while (b.length() < maxLength) {
                b.append(' ');
            }
            b.append(": "); //$NON-NLS-1$
            
            String description = commands.get(commandName);
            if (description != null && !"".equals(description.trim())) { //$NON-NLS-1$
                // The wrap width leaves room for the padded name column and the ": " separator.
                // With width 80 and a column of 6, descriptions wrap at 72; -1 is kept so that no
                // wrapping happens.
                String[] lines = HelpUtils.split(description.trim(), 
                                                 maxFormatWidth == -1 ? maxFormatWidth : maxFormatWidth - maxLength - 2);
                for (String line : lines) {
                    b.append(line).append("\n"); //$NON-NLS-1$
                }
            } else {
                // A command with no description still ends its row with a newline, so the next row
                // starts on its own line.
                b.append("\n"); //$NON-NLS-1$
            }
            out.append(b.toString());
        }
        // Output can only be empty when the group has no description, no purpose and no commands;
        // the localized message then names the group.
        if (out.length() == 0) {
            out.append(NLS.bind(Messages.CommandGroupDefaultHelpHandler_no_commands_in_group, commandGroup.getName()));
        }
        // The trim drops the trailing newline. Each text of two backslashes followed by 't' is
        // then turned into four blanks.
        String result = out.toString().trim();
        if (result.indexOf("\\\\t") != -1) { //$NON-NLS-1$
            result = result.replace("\\\\t", "    "); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result;
    }

    public StructuredHelp getStructuredHelp(ICommandGroup group, boolean includeHidden) {
        StructuredHelp help = new StructuredHelp();
        List<String[]> commandList = new ArrayList<String[]>();
        HelpListCommandsCommand cmd = new HelpListCommandsCommand();
        Map<String,String> commands = cmd.getGroupCommands(group, includeHidden);
        List<String> keys = new ArrayList<String>(commands.keySet());
        // Sorting here matches the row order of the text form.
        Collections.sort(keys);
        for (String command : keys) {
           commandList.add(new String[] { command, commands.get(command) });
        }
        help.setCommandList(commandList);
        help.setDescription(group.getDescription());
        help.setPurpose(group.getPurpose());
        return help;
    }

    /**
     * Be sure that the description is more sentence like. 
     * @param desc description as provided by the plug-in resource.
     * @return More sentence like description: Starting with upper-case and ending with a period.
     */
    private String formatDescriptionForLongHelp(String desc) {
        // The description must be non-empty; formatHelp ensures this by checking the trimmed text
        // first. For example, "lists logs" becomes "Lists logs.".
        String newDesc = desc.substring(0, 1).toUpperCase() + desc.substring(1);
        if (newDesc.charAt(newDesc.length() -1) != '.') {
            newDesc += "."; //$NON-NLS-1$
        }
        return newDesc;
    }

}
