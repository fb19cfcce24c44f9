package com.belretec.shell.core.internal.commands;

import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.ICommandGroupFallbackHandler;
import com.belretec.shell.core.interfaces.IShellService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.tcf.protocol.IToken;

/**
 * Wrapper command that wraps a regular handler command around a 
 * group fallback command handler in order to satisfy the {@link ICommand}
 * interface.
 */
public final class FallbackHandlerCommand implements ICommand {

    /**
     * Every execution and context call is forwarded to this handler; the descriptive getters below
     * return fixed values and never consult it.
     */
    private final ICommandGroupFallbackHandler fallbackHandler;

    /**
     * Creates a new instance that wraps the fallback handler
     * @param fallbackHandler the fallback handler, must not be {@code null}
     */
    public FallbackHandlerCommand(ICommandGroupFallbackHandler fallbackHandler) {
        // Null is rejected here, so the forwarding methods never need their own null check.
        Assert.isNotNull(fallbackHandler);
        this.fallbackHandler = fallbackHandler;
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#setExecutionContext(java.util.Map)
     */
    @Override
    public void setExecutionContext(Map<String, String> execCtx) {
        // The context lives on the wrapped handler, so getExecutionContext returns whatever the
        // handler holds, not a copy kept here.
        fallbackHandler.setExecutionContext(execCtx);
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#getExecutionContext()
     */
    @Override
    public Map<String, String> getExecutionContext() {
        return fallbackHandler.getExecutionContext();
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#execute(org.eclipse.tcf.protocol.IToken, com.belretec.shell.core.interfaces.IShellService, java.lang.String[], com.belretec.shell.core.interfaces.ICommand.DoneExecute)
     */
    @Override
    public void execute(IToken token, IShellService shell, String[] args, DoneExecute done) {
        fallbackHandler.execute(token, shell, args, done);
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#onInputEvent(java.lang.String, java.lang.Object)
     */
    @Override
    public void onInputEvent(String id, Object value) {
        fallbackHandler.onInputEvent(id, value);
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#getId()
     */
    @Override
    public String getId() {
        // Id and name come from this class, so every wrapper reports the same id and name
        // whichever handler it wraps.
        return this.getClass().getName();
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#getName()
     */
    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#getAbbrev()
     */
    @Override
    public String getAbbrev() {
        // The wrapper has no abbreviation, description, purpose, examples, group ids or help text;
        // all these getters return null.
        return null;
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#getDescription()
     */
    @Override
    public String getDescription() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#requireUI()
     */
    @Override
    public boolean requireUI() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#getPurpose()
     */
    @Override
    public String getPurpose() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#getExamples()
     */
    @Override
    public String getExamples() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#getCommandGroupId()
     */
    @Override
    public String getCommandGroupId() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#getHelpGroupId()
     */
    @Override
    public String getHelpGroupId() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#formatHelp(int)
     */
    @Override
    public String formatHelp(int maxFormatWidth) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#formatHTMLHelp(int)
     */
    @Override
    public String formatHTMLHelp(int maxFormatWidth) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#getParameterDescriptions()
     */
    @Override
    public List<String[]> getParameterDescriptions() {
        // Unlike the other getters, parameter descriptions are an empty list rather than null, so
        // callers can iterate without a null check.
        return Collections.<String[]>emptyList();
    }

    /* (non-Javadoc)
     * @see com.belretec.shell.core.interfaces.ICommand#getParameterUsage()
     */
    @Override
    public String getParameterUsage() {
        return null;
    }
}
