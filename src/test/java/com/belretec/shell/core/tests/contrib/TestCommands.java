/*
 * Defines commands for the test plug-in whose replies let tests check how the shell parses
 * arguments and runs commands. Options, Unknown and Misc only declare parameters through the
 * CmdParameterFactory. Their shared base, Parsed, reads each parameter back in execute through
 * getParameters() and replies with a map from description to parsed value. Each remaining command
 * exercises one path by itself: replying with the command id, polling the progress monitor's
 * cancel flag, throwing instead of replying, listing log file names from a LogProvider, and
 * formatting the help of one command group.
 */
package com.belretec.shell.core.tests.contrib;

import com.belretec.shell.core.commands.AbstractCmdParameter;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdOption;
import com.belretec.shell.core.commands.CmdOptionGroup;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.commands.CmdVarargParameter;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.internal.tcf.logging.LogProvider;
import com.belretec.shell.core.service.ShellServiceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;

/**
 * Commands that the test plug-in (target/test-classes) contributes to the running server. They
 * are run by the server, not by the tests.
 */
public final class TestCommands {

    private TestCommands() {
    }

    /** Answers with the parsed value of each declared parameter, keyed by its description. */
    abstract static class Parsed extends AbstractCommand {
        @Override
        protected void execute(ICommand.DoneExecute done) {
            // A LinkedHashMap keeps the entries in the order getParameters() returns them, so the
            // reply lists them in that order. Two parameters with the same description would share
            // one key, and the later value would replace the earlier one.
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (AbstractCmdParameter parameter : getParameters()) {
                // This matched state is the reply for any parameter that is none of the three
                // kinds tested below. Those three kinds replace it with their own value.
                Object value = parameter.isMatched();
                if (parameter instanceof CmdParameter) {
                    value = ((CmdParameter) parameter).getValue();
                } else if (parameter instanceof CmdVarargParameter) {
                    value = ((CmdVarargParameter) parameter).getValues();
                } else if (parameter instanceof CmdOptionGroup) {
                    // A group answers with the name of the option that was selected, not with that
                    // option's value.
                    value = ((CmdOptionGroup) parameter).getSelectedOptionName();
                }
                values.put(parameter.getDescription(), value);
            }
            reportSuccess(done, values);
        }
    }

    public static final class Options extends Parsed {
        @Override
        protected void declareParameters(CmdParameterFactory factory) {
            factory.flag("-f", "flag");
            // The alias makes this one option reachable as both -o and --option.
            CmdOption option = factory.option("-o", "<value>", false, "option");
            option.setAlias("--option");
            factory.multiOption("-m", "<value>", false, "multi");
            // Here -a and -b are declared on the group, not on the factory, so they belong to it.
            CmdOptionGroup group = factory.optionGroup(false, "group");
            group.flag("-a", "a");
            group.option("-b", "<x>", "b");
            factory.parameter("<first>", true, "first");
            factory.parameter("<second>", false, "second");
            factory.trailingArguments("--", "<rest>", "rest");
        }
    }

    public static final class Unknown extends Parsed {
        @Override
        protected void declareParameters(CmdParameterFactory factory) {
            factory.unknownOptions();
            factory.parameter("<file>", true, "file");
        }
    }

    public static final class Misc extends Parsed {
        @Override
        protected void declareParameters(CmdParameterFactory factory) {
            factory.wildcard("<offset>", true, "offset");
            // The pattern \d+ accepts only arguments made entirely of one or more digits.
            factory.argumentMatcher(Pattern.compile("\\d+"), "<n>", 1, 2, "numbers");
        }
    }

    /** Answers with its own id. */
    public static final class Id extends AbstractCommand {
        @Override
        protected void declareParameters(CmdParameterFactory factory) {
        }

        @Override
        protected void execute(ICommand.DoneExecute done) {
            // Replies with getId() and nothing else, since the command declares no parameters.
            reportSuccess(done, getId());
        }
    }

    /** Waits until its progress monitor is canceled, for at most 30 seconds. */
    public static final class Wait extends AbstractCommand {
        @Override
        protected void declareParameters(CmdParameterFactory factory) {
        }

        @Override
        protected void execute(ICommand.DoneExecute done) {
            reportProgress("waiting");
            // 300 rounds of 100 ms each give the 30 second limit. The cancel flag is checked
            // before every sleep, so a cancel is seen within about 100 ms.
            for (int i = 0; i < 300 && !getProgressMonitor(false, false).isCanceled(); i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early. The reply then depends only on the cancel
                    // flag at that moment.
                    break;
                }
            }
            // The flag is read again here rather than taken from the loop, so both a timeout and
            // an interrupt give "not canceled" unless a cancel has arrived.
            reportSuccess(done, getProgressMonitor(false, false).isCanceled() ? "canceled" : "not canceled");
        }
    }

    /** Fails with an exception that has no message. */
    public static final class Throw extends AbstractCommand {
        @Override
        protected void declareParameters(CmdParameterFactory factory) {
        }

        @Override
        protected void execute(ICommand.DoneExecute done) {
            // The exception is thrown straight out of execute, so no reportSuccess call reaches
            // done, and the exception's getMessage() is null.
            throw new IllegalStateException();
        }
    }

    /** Answers with the log locations, as the feedback tool that loads the LogProvider asks for them. */
    public static final class Logs extends AbstractCommand {
        @Override
        protected void declareParameters(CmdParameterFactory factory) {
        }

        @Override
        protected void execute(ICommand.DoneExecute done) {
            List<String> names = new ArrayList<String>();
            // A new LogProvider is made on every run. Only the last segment of each path is kept,
            // so the reply holds file names without their directories.
            for (IPath path : new LogProvider().getLogLocations()) {
                names.add(path.lastSegment());
            }
            reportSuccess(done, names);
        }
    }

    /** Answers with the text help of the t-top group, as its help handler formats it. */
    public static final class GroupHelp extends AbstractCommand {
        @Override
        protected void declareParameters(CmdParameterFactory factory) {
        }

        @Override
        protected void execute(ICommand.DoneExecute done) {
            ICommandGroup group = ShellServiceManager.getInstance().getCommandGroupById("t.top");
            reportSuccess(done, group.getHelpHandler().formatHelp(group, false, -1));
        }
    }
}
