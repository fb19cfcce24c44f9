package com.belretec.shell.core.commands;

import java.util.regex.Pattern;

/**
 * Command parameter factory to make the creation of new parameters easier.
 * 
 */
public class CmdParameterFactory
{
    private final AbstractCommand fCommand;

    CmdParameterFactory(AbstractCommand command)
    {
        fCommand = command;
    }
    
    /**
     * Registers with the command in call order and returns the same typed instance, so callers can
     * keep it and set aliases.
     */
    private <T extends AbstractCmdParameter> T addParameter(T parameter)
    {
        fCommand.addParameter(parameter);
        return parameter;
    }
    
    /**
     * Adds a flag to the command. A flag is a parameter without
     * a value, for example "-verbose".
     */
    public CmdFlag flag(String name, String description)
    {
        return addParameter(new CmdFlag(name, description));
    }
    
    /**
     * Adds an option to the command. An option is a parameter
     * with a single value, for example: "-s server"
     */
    public CmdOption option(String name, String placeholder, boolean required, String description)
    {
        return addParameter(new CmdOption(name, placeholder, required, description));
    }
    
    /**
     * Adds a multi option to the command. A multi option is a parameter
     * which can be added multiple times to a command, for example "-do foo -do bar"
     */
    public CmdMultiOption multiOption(String name, String placeholder, boolean required, String description)
    {
        return addParameter(new CmdMultiOption(name, placeholder, required, description));
    }
    
    /**
     * Adds a matcher for arbitrary arguments. You can specify a matching
     * pattern and if this matches, the arguments are accepted.
     */
    public CmdVarargParameter argumentMatcher(Pattern pattern, String placeholder, int min, int max, String description)
    {
        // min and max bound how many arguments the pattern may accept.
        return addParameter(new CmdArgumentMatcher(pattern, placeholder, min, max, description));
    }
    
    /**
     * Tries to collect all unknown options.
     */
    public CmdVarargParameter unknownOptions()
    {
        // The collector is hidden from help and takes any dash-prefixed argument, plus its value
        // when one follows.
        return addParameter(new CmdUnknownOptions());
    }

    /**
     * Adds a parameter with a single value to the command. For example
     * "my_param" or "indexname".
     */
    public CmdParameter parameter(String placeholder, boolean required, String description)
    {
        // Values starting with "-" are rejected here, so they stay available to options.
        return addParameter(new CmdPlainParameter(placeholder, required, description, false));
    }
    
    /**
     * A parameter with one value, allowing leading dashes in
     * the values.
     */
    public CmdParameter wildcard(String placeholder, boolean required, String description)
    {
        // Unlike parameter(), this accepts values like "-1".
        return addParameter(new CmdPlainParameter(placeholder, required, description, true));
    }
    
    /**
     * A group of options. Only a single option of this group can be specified
     * at a time.
     */
    public CmdOptionGroup optionGroup(boolean required, String description)
    {
        // required applies to the group as a whole, not to its members, which are always optional.
        return addParameter(new CmdOptionGroup(required, description));
    }
    
    /**
     * "Consumes" the trailing arguments starting with a marker. The order of
     * invocation is important, since all arguments are consumed at this point.
     */
    public CmdVarargParameter trailingArguments(String marker, String placeholder, String description)
    {
        // Once the marker matches, every remaining argument is consumed, so nothing later can
        // match.
        return addParameter(new CmdTrailingArgsParameter(marker, placeholder, description));
    }
}
