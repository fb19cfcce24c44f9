package com.belretec.shell.core.commands;

import com.belretec.shell.core.interfaces.ICommandGroupFallbackHandler;

import java.util.Map;

/**
 * Superclass of command group fallback handlers. It keeps the execution context and ignores
 * input events; subclasses decide which command lines they can execute and execute them.
 */
public abstract class AbstractCommandGroupFallbackHandler implements ICommandGroupFallbackHandler {

    private Map<String, String> fExecutionContext;

    @Override
    public void setExecutionContext(Map<String, String> context) {
        fExecutionContext = context;
    }

    @Override
    public Map<String, String> getExecutionContext() {
        return fExecutionContext;
    }

    /**
     * Does nothing; a subclass overrides it to react to input such as an interrupt.
     */
    @Override
    public void onInputEvent(String event, Object data) {
    }

    /**
     * Returns the platform sub types the handler serves, or null for any.
     */
    protected abstract String[] getValidPlatformSubTypes();
}
