/*
 * Builds one HTML help page per visible command, keyed by its full command path. It reads all
 * registered commands from the shell service manager and builds each qualified name by walking the
 * command-group parent chain. It then sorts those names and, in that order, writes each command's
 * own HTML help. The first time a group is met, the help is preceded by that group's anchor,
 * breadcrumb, title and description. Two sets shared across the loop make each group's anchor and
 * header appear only once in the whole result. fFlagAll is assigned in declareParameters and read
 * in execute, so parameters must be declared before execution.
 */
package com.belretec.shell.core.internal.commands;

import com.belretec.core.license.LicenseFeature;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.internal.CommandProxy;
import com.belretec.shell.core.service.ShellServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

 /**
 * The command lists all commands available in the system together with
 * their complete help text formatted as HTML, including group headers and
 * navigation anchors. The format of the returned data is a MAP of
 * FullCommandPath-TO-HTMLHelpText.
 *
 */
public class HTMLDumpCommandsCommand extends AbstractCommand {
    /**
     * Holds the optional include-hidden parameter; execute reads its raw string value.
     */
    private CmdParameter fFlagAll;

    /* (non-Javadoc)
     * @see com.belretec.shell.core.commands.AbstractCommand#getLicenseFeature()
     */
    @Override
    protected LicenseFeature getLicenseFeature() {
        return LicenseFeature.UNPROTECTED;
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.commands.AbstractCommand#declareParameters(com.belretec.shell.core.commands.CmdParameterFactory)
     */
    @Override
    protected void declareParameters(CmdParameterFactory factory) {
        // Only the exact string 'true' enables hidden commands, commands in hidden groups and
        // commands in internal groups; any other value, or no value, leaves them out.
        fFlagAll = factory.parameter("<include hidden>", false,
                                       "use 'true' to include hidden commands");
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.commands.AbstractCommand#execute(com.belretec.shell.core.interfaces.ICommand.DoneExecute)
     */
    @Override
    public void execute(ICommand.DoneExecute callback) {        
        Map<String, String> commands = new HashMap<String, String>();
        Map<String, CommandProxy> commandProxies = new HashMap<String, CommandProxy>();

        boolean includeHidden = "true".equals(fFlagAll.getValue());
        
        // Both sets live for one run. cmdGroups holds anchor names already written and
        // cmdGroupHeader holds full group names whose header is already written. Each group's
        // anchor and header therefore go only into the entry of the first visible command reached
        // in sorted order.
        Set<String> cmdGroups = new HashSet<>();
        Set<String> cmdGroupHeader = new HashSet<>();
                
        ShellServiceManager ssm = ShellServiceManager.getInstance();
        Collection<CommandProxy> commandsList = ssm.getCommands();

		// Index commands by qualified name
		for (CommandProxy candidate : commandsList) {
			// Walks from the command's group up through its parent ids, prepending each name, so
			// command c in group b under group a yields 'a b c'. Commands with equal qualified
			// names overwrite each other here, and the last one iterated wins.
			ICommandGroup cmdGroup = ssm.getCommandGroupById(candidate.getCommandGroupId());
			StringBuilder cmdName = new StringBuilder();
			while (cmdGroup != null) {
				cmdName.insert(0, cmdGroup.getName() + ' ');
				cmdGroup = ssm.getCommandGroupById(cmdGroup.getParentId());
			}
			cmdName.append(candidate.getName());
			commandProxies.put(cmdName.toString(), candidate);
		}

		String[] commandNames = commandProxies.keySet().toArray(new String[commandProxies.keySet().size()]);
		// The plain lexicographic order decides which command's entry first meets each group and
		// so carries its anchor and header.
		Arrays.sort(commandNames, new Comparator<String>() {
			public int compare(String o1, String o2) {
				 return o1.compareTo(o2); 
			}	
		});

		for (String commandName : commandNames) {
			CommandProxy candidate =commandProxies.get(commandName);
            boolean internal = false;
            boolean inHiddenGroup = false;
            boolean isHidden = candidate.isHidden();
            StringBuilder b = new StringBuilder();
            StringBuilder cmdName = new StringBuilder();
            List<String> cmdGroupsNameList = new ArrayList<String>();
            List<ICommandGroup> cmdGroupList = new ArrayList<ICommandGroup>();

            // Walks the chain again, this time also OR-ing every ancestor's internal and hidden
            // flags. Groups are inserted at index 0, so both lists run from the top-level group
            // down to the command's own group.
            ICommandGroup cmdGroup = ssm.getCommandGroupById(candidate.getCommandGroupId());
            while (cmdGroup != null) {
                internal = internal || cmdGroup.isInternal();
                inHiddenGroup = inHiddenGroup || cmdGroup.isHidden();
                cmdName.insert(0, cmdGroup.getName() + ' ');
                cmdGroupsNameList.add(0, cmdGroup.getFullName().trim());
                cmdGroupList.add(0, cmdGroup);
                cmdGroup = ssm.getCommandGroupById(cmdGroup.getParentId());
            }
            cmdName.append(candidate.getName());
            // Skips the command if it is hidden or any ancestor is hidden or internal, unless the
            // flag is set. A skipped command records no anchors, so a group's anchor and header
            // move to its next visible command.
            if (!includeHidden && (isHidden || inHiddenGroup || internal))
                continue;
            
            ICommand command = candidate.createDelegate();
            // A null delegate produces no entry in the result at all.
            if (command != null) {
            	if (cmdGroupsNameList.size() > 0) {
            		int groupIndex=0;
            		for (String cmdGroupItem : cmdGroupsNameList) {
            			// Spaces in the full group name become underscores, so 'a b' becomes
            			// anchor 'a_b'; the breadcrumb hrefs below are built the same way so they
            			// match.
            			String anchor =cmdGroupItem.replaceAll(" ", "_");
				    	if (!cmdGroups.contains(anchor)) {
				    		b.append("<a name=\"" + anchor +  "\"></a>\n");
				    		cmdGroups.add(anchor);
				    	}
                    	
            			ICommandGroup group = cmdGroupList.get(groupIndex);
            			groupIndex++;
            			String cmdGroupHeaderString = group.getFullName().trim();
            			if (!cmdGroupHeader.contains(cmdGroupHeaderString)) {
            				// Add breadcrumb lists to provide quick navigation
            				b.append("<div class=\"breadcrumb\">");
            				b.append("<a href=\"#index\">Index</a>\n"); 
            				// For full name 'a b c' the breadcrumb links Index, a (#a) and b
            				// (#a_b). subList stops before the last part, which is shown as the h2
            				// title instead. A one-part name gets only the Index link.
            				List<String> cmdGroupHeaderStringList = Arrays.asList(cmdGroupHeaderString.split(" "));
            				if (cmdGroupHeaderStringList.size() > 1) {
            					StringBuilder sb = new StringBuilder();
            					sb.append(cmdGroupHeaderStringList.get(0));
            					b.append("<a href=\"#" + sb.toString() + "\">" + sb.toString() +"</a>\n");
            					for (String cmdGroupName:cmdGroupHeaderStringList.subList(1, cmdGroupHeaderStringList.size()-1)) {
            						sb.append("_" + cmdGroupName);
            						b.append("<a href=\"#" + sb.toString() + "\">" +cmdGroupName + "</a>\n");
            					}
            				}
            				b.append("</div>");

            				// Add subgroup header
            				b.append("\n<h2 class=\"title\">" + cmdGroupHeaderString + "</h2>\n");
            				// Append the group description and purpose
            				b.append("<p>\n");
            				// Empty descriptions are skipped, which also keeps
            				// formatDescriptionForLongHelp from indexing into an empty string.
            				if (group.getDescription() != null && group.getDescription().length() != 0) {
            					String desc = escapeHTML(group.getDescription());
            					b.append(formatDescriptionForLongHelp(desc) +"\n");
            				}

            				if (group.getPurpose() != null && group.getPurpose().length() != 0) {
            					String purpose = escapeHTML(group.getPurpose());
            					b.append("<br />" + purpose +"\n");
            				}
            				b.append("</p>\n");
            				cmdGroupHeader.add(cmdGroupHeaderString);
            			}
            		}
            	}
            	// The group blocks written above come before the command's own HTML help, in the
            	// same map value.
            	b.append(command.formatHTMLHelp(-1));
                commands.put(cmdName.toString(), b.toString());
            }
        }

		reportSuccess(callback, commands);
    }

    /**
     * Escapes a string for representation in HTML
     * @param in The input string
     * @return String to be used for HTML representation
     */
    private String escapeHTML(String in) {
    	// Escape characters that would otherwise be rendered as HTML
    	in = in.replaceAll("&", "&amp;");
    	in = in.replaceAll("<", "&lt;");
    	in = in.replaceAll(">", "&gt;");	
		// The & replacement runs first; if it ran last, it would turn the &lt; and &gt; just
		// inserted into &amp;lt; and &amp;gt;.
		return in;
	}

	/**
     * Format desc for Long Help
     * - Capitalize the first character
     * - Add a full stop if the text does not end with one
     */
	private String formatDescriptionForLongHelp(String desc) {
		// Needs a non-empty desc. For example, 'reads memory' becomes 'Reads memory.', while text
		// already ending in '.' gets no second full stop.
		String newDesc = desc.substring(0, 1).toUpperCase() + desc.substring(1);
		if (newDesc.charAt(newDesc.length()-1) != '.') {
			newDesc += ".";
		}  
		return newDesc;
	}
}
