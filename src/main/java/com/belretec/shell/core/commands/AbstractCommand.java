package com.belretec.shell.core.commands;

import com.belretec.core.license.LicenseFeature;
import com.belretec.runtime.extensions.WRUserInteraction;
import com.belretec.runtime.utils.GlobMatcher;
import com.belretec.shell.core.activator.CoreBundleActivator;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.interfaces.ICommandGroup;
import com.belretec.shell.core.interfaces.ICommandGroupFallbackHandler;
import com.belretec.shell.core.interfaces.ICommandServerService;
import com.belretec.shell.core.interfaces.IShellService;
import com.belretec.shell.core.internal.CommandProxy;
import com.belretec.shell.core.internal.ExtensionPointManager;
import com.belretec.shell.core.internal.HelpUtils;
import com.belretec.shell.core.nls.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.osgi.util.NLS;
import org.eclipse.tcf.protocol.IToken;
import org.osgi.framework.Bundle;

/**
 * Superclass of all command implementations.
 * Subclasses declare the parameters they support in the declareParameters()
 * method, using the CmdParameterFactory passed to it.
 */
public abstract class AbstractCommand extends PlatformObject implements ICommand {

	// link to xml-declared data
	private CommandProxy fProxy;

	// parameter declarations
	private List<AbstractCmdParameter> fParameters = null;
	private CmdUnknownOptions fUnknownOptionsParameter;
	private List<CmdPlainParameter> fPlainParameters;
  /**
   * Number of plain parameters declared as required.
   */
  private int fRequiredPlainParameters;
	private List<AbstractCmdParameter> fOtherParameters;

	// execution parameters
	private Map<String, String> fExecutionContext;
	private IToken fToken;
	private IShellService fService;

	private final ICommandGroupFallbackHandler fHandler;
	/**
	 * Command path handed to fHandler ahead of the user's arguments. It is set only when a handler
	 * exists.
	 */
	private String[] fCommandForHandler;

	/**
	 * Interrupt received before a progress monitor was created. It is copied into the monitor when
	 * the monitor is made.
	 */
	private boolean fCancelled;

	private static boolean sOEMFilterEnabled = false;

	private static boolean sOEMFilterInit = false;

	private static List<GlobMatcher> sOEMFilterPatterns;

	/**
	 * Constructor
	 */
	protected AbstractCommand() {
	  // A null handler marks an ordinary command that declares and parses its own parameters.
	  this(null);
	}

  /**
   * Constructor for a command that is just a placeholder for a whole
   * group of sub commands that are handled by the given handler.
   * @param handler
   */
  protected AbstractCommand(ICommandGroupFallbackHandler handler) {
    this.fHandler = handler;
  }

	// ----------------------------------------------
	//    Execution methods that can be overwritten
	// ----------------------------------------------

	/**
	 * Subclasses should override this method and declare
	 * the parameters that the command can process by
	 * using the parameter factory passed to the method.
	 * Never keep a reference to the parameter factory
	 * and don't use it after this method returns.
	 *
	 * @param factory parameter factory
	 */
  protected abstract void declareParameters(CmdParameterFactory factory);

  /**
	 * Subclasses can override this method to provide
	 * more comprehensive verification of argument combinations.
	 * This method will be called last of all in parseArguments().
	 * @return IStatus object, return OK if everything is fine.
	 */
	protected IStatus verifyArguments() {
		return Status.OK_STATUS;
	}

	/**
	 * Subclasses must implement this method in order to execute
	 * the command.
	 * The subclass can assume that all arguments have been processed
	 * when this method is called.
	 * @param done Done callback
	 */
	protected abstract void execute(DoneExecute done);

	/**
	 * Use this method for reporting meaningful progress
	 * on the output.
		 * @param pProgress
	 */
	protected final void reportProgress(String pProgress) {
		assert(fService != null);
		assert(fToken != null);
		fService.progress(fToken, pProgress);
	}

	/**
	 * get the shell service of this command
	 */
	public IShellService getShellService() {
		return fService;
	}
	
	/**
	 * Get the command token
	 * @return IToken
	 */
	protected final IToken getCommandToken() {
	  return fToken;
	}
	
	// ----------------------------------------------
	//         Standard Java Object Methods
	// ----------------------------------------------

	/**
	 * hashcode() method.
	 * @return unique id hash
	 */
	@Override
	public int hashCode() {
		// Hashes the id, which keeps hashCode consistent with equals.
		return getId().hashCode();
	}

	/**
	 * equals() method.
	 * Compares command ids to determine equality.
	 * @return true if both commands are of the same type.
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality depends on the command id alone. Every command without a proxy reports
		// "<undef>", so all of them compare equal.
		if (obj instanceof AbstractCommand)
			return getId().equals(((AbstractCommand)obj).getId());
		return false;
	}

	/**
	 * Returns a String representing the command.
	 * @return a string for debug purposes only.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(getClass().getSimpleName());
		b.append(": ");
		b.append(getName());
		b.append(" (");
		b.append(getId());
		b.append(")");
		return b.toString();
	}

	// ----------------------------------------------
	//    general information methods to be used
	//      as part of the service communication
	// ----------------------------------------------

	@Override
	public final String getId() {
	  return (fProxy == null) ? "<undef>" : fProxy.getId();
	}

	@Override
	public final String getName() {
	  return (fProxy == null) ?  "<undef>" : fProxy.getName();
	}
	
	/**
	 * This method should return a one line short description (abbreviated style) of how to
	 * execute this command. For example:
	 * <code>mkdir &lt;directory pathname&gt; </code>
	 * <p>The main purpose of this string is for front-end tools
	 * that might need to display a shortened description of each
	 * shell command in their help menus and/or command prompt related documentations.</p>
	 * @return The short abbreviated format for executing this command.
	 */
	@Override
	public String getAbbrev() {
	  return (fProxy == null) ? null : fProxy.getAbbrev();
	}
	

	@Override
	public final boolean requireUI() {
		if (fProxy != null && fProxy.requireUI()) return true;
		return false;
	}

	@Override
	public String getDescription() {
	  return (fProxy == null) ? null : fProxy.getDescription();
	}

	/**
	 * This method returns a String description of the command's purpose.
	 * <p>This method is used by the {@link com.belretec.shell.core.interfaces.ICommand#formatHelp(int)} and
	 * {@link com.belretec.shell.core.interfaces.ICommand#formatHTMLHelp(int)} methods, in addition to
	 * {@link com.belretec.shell.core.interfaces.ICommand#getDescription()}.</p>
	 * @return a purpose description.
	 * @see com.belretec.shell.core.interfaces.ICommand#getDescription()
	 * @see com.belretec.shell.core.interfaces.ICommand#formatHelp(int)
	 */
	@Override
	public String getPurpose() {
	  return (fProxy == null) ? null : fProxy.getPurpose();
	}

	/**
	 * Returns a string describing examples of how to use the command.
	 * <p>This is used by the {@link com.belretec.shell.core.interfaces.ICommand#formatHelp(int)} and
	 * {@link com.belretec.shell.core.interfaces.ICommand#formatHTMLHelp(int)} methods.</p>
	 * @return a string describing examples of how to use the commands
	 */
	@Override
	public String getExamples() {
	  return (fProxy == null) ? null : fProxy.getExamples();
	}

	@Override
	public final String getCommandGroupId() {
	  return (fProxy == null) ? null : fProxy.getCommandGroupId();
	}

	@Override
	public final String getHelpGroupId() {
	  return (fProxy == null) ? null : fProxy.getHelpGroupId();
	}
	
  /**
   * Links this command to its declared data. For a command backed by a
   * fallback handler, the full command path (group names followed by the
   * command name) is computed here.
   */
  public final void setInitializationData(CommandProxy proxy) {
    this.fProxy = proxy;
    if (fHandler != null) {
      List<String> segments = new ArrayList<String>();
      segments.add(proxy.getName());
      ExtensionPointManager ep = ExtensionPointManager.getInstance();
      ICommandGroup group = ep.getCommandGroup(proxy.getCommandGroupId());
      // Walks from the command's group up to the root, then reverses. Example: command list in
      // group target, whose parent is sys, gives {"sys", "target", "list"}.
      while (group != null) {
        segments.add(group.getName());
        group = ep.getCommandGroup(group.getParentId());
      }
      Collections.reverse(segments);
      fCommandForHandler = segments.toArray(new String[segments.size()]);
    }
  }

	/**
	 * Creates an Status object with severity IStatus.ERROR.
	 * @param msg The error message text.
	 * @return an immutable (error) status object describing the outcome of the operation
	 */
	protected Status createErrorStatus(String msg) {
		return new Status(IStatus.ERROR, CoreBundleActivator.getUniqueIdentifier(), msg);
	}
	
	// ----------------------------------------------
	//   execution context & information
	// ----------------------------------------------
	
	/**
	 * Receive the execution context for the shell.
	 * When this method is called, the command must save this reference for later
	 * use but must not start (asynchronous) execution - The execute()
	 * method will be called for asynchronous execution.
	 * The execution context contains static state information of the shell
	 * such as the environment variables or the current directory.
	 * Changes to the execution context are persistent changes that
	 * will affect the next command, as well.
	 * @param pExecutionContext the current shell execution context
	 */
	@Override
	public final void setExecutionContext(Map<String, String> pExecutionContext) {
		fExecutionContext = pExecutionContext;
	}

	/**
	 * Returns the current execution context.
	 * The execution context contains static state information of the shell
	 * such as the environment variables or the current directory.
	 * Changes to the execution context are persistent changes that
	 * will affect the next command, as well.
	 * @return the current shell execution context, or null if none was set.
	 */
	@Override
	public final Map<String, String> getExecutionContext() {
		return fExecutionContext;
	}

	/**
	 * If a command has a current working directory associated with it, returns directory path name
	 * for the command's current working directory. Returns null if the command does not have a current working directory
	 * associated with it.
	 * @return the command's current working directory.
	 */
	protected final String  getCwd() {
		String cwd = null;
		if (fExecutionContext != null) {
			cwd = fExecutionContext.get(ICommandServerService.CTX_CWD);
		}

		return cwd;
	}

	/**
	 * Returns a Path object referencing the current working directory.
	 * If the <em>fExecutionContext</em> object for the command does not have a
	 * current working directory defined, the Path will be the Eclipse workspace root directory.
	 * @return the current working directory or the Eclipse workspace root directory
	 * if the <em>fExecutionContext</em> does not contain has a current working directory definition...
	 */
	protected final  IPath getWorkingDir() {
		String cwd = getCwd();
		if (cwd != null) {
			return new Path(cwd);
		}
		// With no cwd entry in the context, the workspace root location is used.
		return ResourcesPlugin.getWorkspace().getRoot().getLocation();
	}

	/**
	 * Returns a Path object for the path String parameter <em>piPath</em>.
	 * If <em>piPath</em> is a relative path it will be appended to the current
	 * working directory so that the Path represents an absolute path.
	 * If <em>piPath</em> is empty then a Path representing the current working directory
	 * will be returned.<br/><br/>
	 * If the command has no current working directory (see {@link #getWorkingDir()}) then
	 * the Eclipse workspace will be used.
	 *
	 * <p>If <em>pathNeedsToExist</em> is true and the resulting path does not refer to
	 * an existing file or directory, null is returned.</p>
	 *
	 * @param piPath
	 * @param pathNeedsToExist if true, the path must refer to an existing file or directory.
	 * @return an IPath <em>piPath</em> representation or null if the path is not valid.
	 */
	protected final  IPath getPath(String piPath, boolean pathNeedsToExist) {
		IPath absolutePath = new Path(piPath);
		IPath workingDir = getWorkingDir();
		// An empty string means the working directory, and a relative path is resolved against it.
		// Example: cwd /home/u and "src" give /home/u/src. An absolute path is kept as given.
		if(absolutePath.isEmpty()){
			absolutePath = workingDir;
		}else if (!absolutePath.isAbsolute()){
		    absolutePath = workingDir.append(absolutePath);
		}
		if(pathNeedsToExist){
			// Existence is checked only on request; a missing file or directory gives null.
			if(!absolutePath.toFile().exists()){
				return null;
			}
		}
		return absolutePath;
	}

	/**
	 * Saves the Eclipse workspace if the org.eclipse.core.resource plug-in is active.
	 */
	protected final void saveWorkspace() {
		boolean trace = false;
		String value = System.getenv("WIND_HEADLESS_APP_TRACE_FILE");
		if(value != null && !"".equals(value.trim())){
			trace = true;
		}
		try{
			if(trace){
				System.out.println(Messages.AbstractCommand_savingWorkspace);
			}
			// ResourcesPlugin is used only when the resources bundle is already ACTIVE. Otherwise
			// nothing is saved.
			if(Platform.getBundle("org.eclipse.core.resources") != null && Platform.getBundle("org.eclipse.core.resources").getState() == Bundle.ACTIVE){
				IWorkspace ws = ResourcesPlugin.getWorkspace();
				ws.save(true, new NullProgressMonitor());
			}
			if(trace){
				System.out.println(Messages.AbstractCommand_workspaceSaved);
			}
		}catch (Throwable e){
			if(trace){
				System.err.println(NLS.bind(Messages.AbstractCommand_CouldNotSaveWorkspace, e.getLocalizedMessage()));
			}
		}
	}

	// ----------------------------------------------
	//      execution (non API)
	// ----------------------------------------------

	@Override
	public final void execute(IToken pToken, IShellService pService, String[] pArguments, DoneExecute pDone) {
	  // Per-run state: a monitor or cancel flag left by an earlier run must not carry over.
	  fProgressMonitor = null;
	  fCancelled = false;
		try {
			// Handler-backed commands skip parameter parsing. The command path is prepended and
			// the handler receives the whole line. Example: path {"sys", "list"} and arguments
			// {"-a"} give {"sys", "list", "-a"}.
			if (this.fHandler != null) {
			  if (pArguments == null) {
			    pArguments = fCommandForHandler;
			  } else {
			    String[] newArgs = Arrays.copyOf(fCommandForHandler, fCommandForHandler.length + pArguments.length);
			    System.arraycopy(pArguments, 0, newArgs, fCommandForHandler.length, pArguments.length);
			    pArguments = newArgs;
			  }
				fHandler.setExecutionContext(fExecutionContext);
				fHandler.execute(pToken, pService, pArguments, pDone);
			}
			else {
  			// initialize clears fToken and fService. They are set again only after parsing
  			// succeeds, so reportProgress cannot be used from verifyArguments.
  			initialize();
  			IStatus status = parseArguments(pArguments);
  			if (!status.isOK()) {
  				reportError(pDone, status.getMessage());
  			} else {
  				fToken = pToken;
  				fService = pService;
  				execute(pDone);
  			}
			}
		}
		catch (Throwable e) {
			// Any failure goes to the callback rather than to the caller, including a declaration
			// error thrown from getParameters.
			reportError(pDone, e);
		}
	}

	/**
	 * Can be overridden if the command needs licenses.
	 * The default is 0, for no license required.
	 * @return the needed license options
	 */
	protected int getLicenseOptions () {
	  return 0;
	}
	
	/**
	 * Determines which licensed feature is needed in order to execute this command.
	 * Can be overridden if the command needs a feature to be licensed.
	 * The default implementation returns
	 * the {@linkplain LicenseFeature#WB_COMMON_PLATFORM}. 
	 * @return the feature that is checked when a command is executed.
	 */
	protected LicenseFeature getLicenseFeature() {
	  return LicenseFeature.WB_COMMON_PLATFORM;
	}

	// ----------------------------------------------
	//          Parameter management
	// ----------------------------------------------

	/**
	 * Get the parameters the command supports.
	 * These parameters are declared in the
	 * declareParameters() method on first access.
	 * @return unmodifiable list of parameter objects.
	 */
	protected List<AbstractCmdParameter> getParameters() {
		// Declaration runs on first use, and again after a refused one. fParameters is made
		// non-null before declareParameters is called so that addParameter accepts additions.
		// Afterwards the lists are wrapped unmodifiable.
		if (fParameters == null) {
			fParameters = new ArrayList<AbstractCmdParameter>();
			fPlainParameters = new ArrayList<CmdPlainParameter>();
			fOtherParameters = new ArrayList<AbstractCmdParameter>();
			fUnknownOptionsParameter = null;
      fRequiredPlainParameters = 0;
			declareParameters(new CmdParameterFactory(this));
			
			boolean haveWildcards = false;
      boolean haveOptionalPlainParameters = false;
			// This call returns the still-mutable list filled by declareParameters, because
			// fParameters is already set.
			for (AbstractCmdParameter p : getParameters()) {
				if (p instanceof CmdUnknownOptions) {
					if (fUnknownOptionsParameter != null) {
						fParameters = null;
						throw new IllegalArgumentException(getClass().getSimpleName() + " declares two parameters for unknown options.");
					}
					fUnknownOptionsParameter = (CmdUnknownOptions) p;
				} else if (p instanceof CmdPlainParameter) {
					CmdPlainParameter pp = (CmdPlainParameter) p;
					fPlainParameters.add(pp);
          if (!p.isRequired())
            haveOptionalPlainParameters = true;
          else
            fRequiredPlainParameters++;
					if (pp.allowsLeadingDash()) {
						haveWildcards = true;
					}
				} else {
					fOtherParameters.add(p);
				}
			}
			
			
			// These combinations are refused when parameters are declared. With no optional plain
			// parameters, fRequiredPlainParameters equals the plain-parameter count, so both
			// budgets in parseArguments start out equal.
			if (fUnknownOptionsParameter != null) {
				if (haveWildcards) {
					fParameters = null;
					throw new IllegalArgumentException(getClass().getSimpleName() + ": Wildcards cannot be used together with unknown options.");
				}
        if (haveOptionalPlainParameters) {
          fParameters = null;
          throw new IllegalArgumentException(getClass().getSimpleName() + ": Optional parameters cannot be used together with unknown options.");
        }
			}
			
			fParameters = Collections.unmodifiableList(fParameters);
			fPlainParameters = Collections.unmodifiableList(fPlainParameters);
			fOtherParameters = Collections.unmodifiableList(fOtherParameters);
		}
		return fParameters;
	}

	/**
	 * add a parameter to this command.
	 * Called only while parameters are beeing declared through a call to declareParameters()
	 */
	void addParameter(AbstractCmdParameter parameter) {
		// Before declaration fParameters is null, and after it the list is unmodifiable.
		// Parameters can therefore be added only from inside declareParameters.
		if (fParameters == null) {
			throw new IllegalStateException("Parameters must be declared in method declareParameters()");
		}
		fParameters.add(parameter);
	}

	/**
	 * Parses the given arguments.
	 * @param arguments The array of argument strings
	 * @return IStatus ok, if everything went fine.
	 */
	protected final IStatus parseArguments(String[] arguments) {
		// clear all saved arguments
		for (AbstractCmdParameter par : getParameters())
			par.clear();
		
		// parse arguments, if any
		if (arguments != null ) {
			List<MatchResult> results = new ArrayList<MatchResult>();

			// Indices that no declared option claimed. The second pass matches them against
			// unknown options and plain parameters.
			BitSet remaining = new BitSet();
			// go through all command line arguments one by one
			for (int i = 0; i < arguments.length; i++) {
				MatchResult result = findMatchingParameter(arguments, i);
				if (result == null) {
					remaining.set(i);
				}
				else if (result.fError != null) {
					String msg = result.fError;
			    msg += Messages.AbstractCommand_forMoreInformation + this.getFullName() + Messages.AbstractCommand_helpForMoreInformation;
					return createErrorStatus(msg);
				}
				else {
					results.add(result);
					// Skips the arguments the match consumed. With fArgsConsumed of 2, the value
					// at i + 1 is not tried again as an argument of its own.
					i = i + result.fArgsConsumed - 1;
				}
			}
			// Budget for the positional pass. free counts leftover arguments that are not
			// unknown-option names. Subtracting all plain parameters leaves how many unknown
			// options may still take the next argument as their value. Subtracting only the
			// required ones leaves room for optional plain parameters. Example: leftovers "-x v a
			// b", one unknown option counted, two required plain parameters: free = 3 and
			// maxOptionArguments = 1, so "-x v" can be read as an option with its value.
			int free = remaining.cardinality() - countUnknownOptions(arguments, remaining);
			int maxOptionArguments = free - fPlainParameters.size();
      int maxOptionalParameters = free - fRequiredPlainParameters;
			for (int i = remaining.nextSetBit(0); i >= 0; i = remaining.nextSetBit(i + 1)) {
        MatchResult result = findPositionalParameter(arguments, i, remaining,
            maxOptionArguments > 0, maxOptionalParameters > 0);
				if (result == null) {
				  String msg = MessageFormat.format(Messages.AbstractCommand_error_unexpectedArgument, arguments[i]);
				  msg += Messages.AbstractCommand_forMoreInformation + this.getFullName() + Messages.AbstractCommand_helpForMoreInformation;
					return createErrorStatus(msg);
				}
				else if (result.fError != null) {
					String msg = result.fError;
			    msg += Messages.AbstractCommand_forMoreInformation + this.getFullName() + Messages.AbstractCommand_helpForMoreInformation;
					return createErrorStatus(msg);
				}
				else {
					results.add(result);
					i = i + result.fArgsConsumed - 1;
					// An unknown option that took a value uses up one option-value slot. An
					// optional plain parameter uses up one optional slot, so further optional
					// parameters are refused once that budget reaches zero.
					if (result.fParameter == fUnknownOptionsParameter) {
						if (result.fArgsConsumed == 2) {
              maxOptionArguments--;
						}
          } else if (!result.fParameter.isRequired()) {
            maxOptionalParameters--;
					}
				}
			}

			// The two passes add matches out of order. Sorting by position makes trackArguments
			// see them in command-line order. Positions are array indices, so the subtraction
			// cannot overflow.
			Collections.sort(results, new Comparator<MatchResult>() {
        @Override
        public int compare(MatchResult o1, MatchResult o2) {
          return o1.fPosition - o2.fPosition;
        }
			});
			for (MatchResult result : results) {
				result.fParameter.trackArguments(arguments, result.fPosition, result.fArgsConsumed);
			}
		}
		// validate arguments
		for (AbstractCmdParameter par : getParameters()) {
			// Validation runs even when arguments is null, so each parameter still checks an empty
			// command line. verifyArguments runs only after every parameter has passed.
			String error = par.validate();
			if (error != null) {
			  error += Messages.AbstractCommand_forMoreInformation + this.getFullName() + Messages.AbstractCommand_helpForMoreInformation;
		    return createErrorStatus(error);
			}
		}
		return verifyArguments();
	}

	private MatchResult findMatchingParameter(String[] arguments, int pos) {
		for (AbstractCmdParameter p : fOtherParameters) {
			// Each option may look at every argument from pos to the end. The first option in
			// declaration order that matches wins.
			MatchResult result = p.matchArguments(arguments, pos, arguments.length - pos, true);
			if (result != null)
				return result;
		}
		return null;
	}

	private MatchResult findPositionalParameter(
			String[] arguments,
			int i,
			BitSet remaining,
			boolean allowOptionArg,
          boolean allowOptionalParameter) {
		
		// step 1: search through unknown options
		if (fUnknownOptionsParameter != null) {
			// determine argument length - consume up to two arguments to be able to handle spaces
			int max = (allowOptionArg && remaining.get(i + 1)) ? 2 : 1;
			// max is 2 only when option values are still allowed and the next argument is also
			// unclaimed. BitSet.get is false past the last index, so the last argument is always
			// tried alone.
			MatchResult result = fUnknownOptionsParameter.matchArguments(arguments, i, max, true);
			if (result != null)
				return result;
		}
		
		// step 2: search through plain parameters
		for (AbstractCmdParameter p : fPlainParameters) {
      // Once the optional budget is spent, optional plain parameters are skipped so that a later
      // required parameter still receives its argument.
      if (!(p.isRequired() || allowOptionalParameter)) {
				continue;
			}
			// determine argument length - currently, we match only plain template parameters
			// with at most one argument
			MatchResult result = p.matchArguments(arguments, i, 1, true);
			if (result != null)
				return result;
		}
		
		// step 3: we cannot match
		return null;
	}

	/**
	 * Counts unknown options among the leftover arguments without recording them (last argument
	 * false). An option that spans two arguments counts once, and its value is skipped.
	 */
	private int countUnknownOptions(String[] arguments, BitSet remaining) {
		if (fUnknownOptionsParameter == null) {
			return 0;
		}
		int unknownCount = 0;
		for (int i = remaining.nextSetBit(0); i >= 0; i = remaining.nextSetBit(i + 1)) {
			// determine argument length - consume up to two arguments to be able to handle spaces
			MatchResult result = fUnknownOptionsParameter.matchArguments(arguments, i, remaining.get(i + 1) ? 2 : 1, false);
			if (result != null && result.fArgsConsumed > 0) {
				unknownCount++;
				i = i + result.fArgsConsumed - 1;
			}
		}
		return unknownCount;
	}

	// ----------------------------------------------
	//          Initialization helper
	//      (executed for each command)
	// ----------------------------------------------

	/**
	 * This method is called just before the arguments are parsed.
	 * It can be used to reset any internal variables from previous
	 * command calls - Don't forget to call super.initialize()!
	 */
	protected void initialize() {
	  fService = null;
		fToken = null;
	}

	// ----------------------------------------------
	//          Help information helpers
	// ----------------------------------------------

	/**
	 * Format the help string for display
	 */
	@Override
	public String formatHelp(int maxFormatLength) {

		StringBuilder out = new StringBuilder();

		String startBlock = "    ";   // Start of block property

		// show the command's one-line abbreviated syntax
		out.append("Command:\n");
		String paramUsage = getParameterUsage();
		String abbrev = getAbbrev();
		// When an abbreviated form exists, it is shown as an extra usage line before the full
		// command name.
		if (abbrev != null && !"".equals(abbrev.trim())){
			out.append(startBlock);
			out.append(abbrev.trim());
			out.append(" ");
			out.append(paramUsage);
			out.append("\n");
		}
		out.append(startBlock);
		@SuppressWarnings("restriction")
		com.belretec.shell.core.service.ShellServiceManager ssm = com.belretec.shell.core.service.ShellServiceManager.getInstance();
		ICommandGroup cmdGroup = ssm.getCommandGroupById(this.getCommandGroupId());
		if (cmdGroup != null) {
			out.append(cmdGroup.getFullName());
		}
		out.append(getName());
		out.append(" ");
		out.append(paramUsage);
		out.append("\n");

		// Show the commands's more complete description of syntax
		out.append("\nDescription:\n");
		String [] lines;
		if (getDescription() != null && !"".equals(getDescription().trim())) {
			String desc = getDescription();
			lines = HelpUtils.split(formatDescriptionForLongHelp(desc).trim(), maxFormatLength);
			for (String line : lines) {
			  out.append(startBlock);
				out.append(line);
				out.append("\n");
			}
		}
		if (getPurpose() != null && !"".equals(getPurpose().trim())) {
			String purpose = getPurpose();
			lines = purpose.split("\\n");
			for (String line : lines){
			  String[] splitLines = HelpUtils.split(line.trim(), maxFormatLength);
			  for(String splitLine : splitLines){
			    out.append(startBlock);
	            out.append(splitLine);
	            out.append("\n");
			  }
			}
			out.append("\n");
		}

		// Show parameter syntax
		if (!getParameters().isEmpty()) {
			out.append("\nParameters:\n");
			for (AbstractCmdParameter param : getParameters()) {
				appendParameter(out, param, maxFormatLength);
			}
		}

		// Show any available examples
		if (!(getExamples() == null || getExamples().isEmpty())) {
			out.append("\nExamples:\n");
			lines = getExamples().split("\\n");
			for (String line : lines){
			  String[] splitLines = HelpUtils.split(line.trim(), maxFormatLength);
			  for(String splitLine : splitLines){
			    out.append(startBlock);
			    out.append(splitLine);
			    out.append("\n");
			  }
			}
		}



		// Strip trailing blanks
		String result = out.toString().trim();
		// Just in case are any field using "\t" to define indentations, translate them
		if( result.indexOf("\\t") != -1){
			// Matches the two characters backslash and t as typed in declared text, not a tab
			// character. They are replaced with the four-space indent.
			result = result.replace("\\t", startBlock);
		}
		return result;
	}

	public void appendParameter(StringBuilder out, AbstractCmdParameter param, int maxFormatLength) {
		// If an option group is excluded, all of its options are hidden with it. Otherwise the
		// group is flattened and each option is listed on its own.
		if (!param.isExcludedFromHelp()) {
			if (param instanceof CmdOptionGroup) {
				for (AbstractCmdParameter p : ((CmdOptionGroup)param).getOptions()) {
					appendParameter(out, p, maxFormatLength);
				}
				return;
			}
			String startBlock = "    ";
			out.append(startBlock);
			out.append(param.getLabel(0));
			if(!param.isRequired()){
				out.append(" (optional)");
			}
			out.append("\n");
			String description = param.getDescription();
			if(description.length() > 0){
				startBlock += "    ";
				String[] lines = HelpUtils.split(description.trim(), maxFormatLength);
				for (String line : lines) {
					out.append(startBlock);
					out.append(line);
					out.append("\n");
				}
			}
			out.append("\n");
		}
	}

	public void appendParameterHTML(StringBuilder out, AbstractCmdParameter param, int maxFormatLength) {
		if (!param.isExcludedFromHelp()) {
			if (param instanceof CmdOptionGroup) {
				for (AbstractCmdParameter p : ((CmdOptionGroup)param).getOptions()) {
					appendParameterHTML(out, p, maxFormatLength);
				}
				return;
			}
			out.append("<dl>");
			out.append("<dt><code>");
			String label = param.getLabel(0);
			label = escapeHTML(label);
			out.append(label);
			out.append("</code>");
			if(!param.isRequired()){
				out.append(" (optional)");
			}
			out.append("</dt>\n");
			String description = param.getDescription();
			if(description.length() > 0){
				description = escapeHTML(description);
				String[] lines = HelpUtils.split(description.trim(), maxFormatLength);
				out.append("<dd><p>");
				for (String line : lines) {
					out.append("        ");
					out.append(line);
					out.append("<br />");
				}
				out.append("</p></dd>\n");
			}
			out.append("</dl>\n");
		}
	}

	/**
	 * Returns a brief representation of all of the parameters that the
	 * command supports. This is a summary of
	 * what by and large is returned by getParameterDescriptions().
	 * @return The brief parameter usage.
	 */
	@Override
	public String getParameterUsage() {
		StringBuilder usage = new StringBuilder();
		List<AbstractCmdParameter> params = getParameters();
		// label option flags passed to getLabel()
		int options = 3;
		if(params.size() > 1){
			options |= 4;
		}
		for (AbstractCmdParameter param : params) {
			if (!param.isExcludedFromHelp()) {
				if (usage.length() > 0) {
					usage.append(" ");
				}
				usage.append(param.getLabel(options));
			}
		}
		return usage.toString();
	}

	/**
	 * Gets the accepted parameters with their description.
	 * @return List of pairs {"parameter","description"}
	 */
	@Override
	public List<String[]> getParameterDescriptions() {
		List<String[]> result = new ArrayList<String[]>();
		for (AbstractCmdParameter param : getParameters()) {
			addParameterDescription(param, result);
		}
		return result;
	}

	private void addParameterDescription(AbstractCmdParameter param,
			List<String[]> result) {
		if (!param.isExcludedFromHelp()) {
			if (param instanceof CmdOptionGroup) {
				for (AbstractCmdParameter p : ((CmdOptionGroup)param).getOptions()) {
					addParameterDescription(p, result);
				}
			} else {
				result.add(new String[] { param.getLabel(0), param.getDescription() });
			}
		}
	}

	// ----------------------------------------------
	//          Handle command execution helpers
	// ----------------------------------------------

	/**
	 * Helper method. Reports an error to the shell using
	 * the passed callback and sending the error message string.
	 * @param callback Executed shell callback
	 * @param msg Error message
	 */
	public final void reportError(DoneExecute callback, String msg) {
		assert(callback != null);
		assert(msg != null);
		// A message string is wrapped in UnsuccessfulCommandException. On failure the result is
		// always null.
		callback.doneExecute(new UnsuccessfulCommandException(msg), null);
	}

	/**
	 * Helper method. Reports an error to the shell using
	 * the passed callback and sending an exception.
	 * @param callback Executed shell callback
	 * @param exception Exception
	 */
	public final void reportError(DoneExecute callback, Throwable exception) {
		assert(callback != null);
		assert(exception != null);
		callback.doneExecute(exception, null);
	}

	/**
	 * Helper method. Reports a success to the shell using
	 * the passed callback.
	 * @param callback Executed shell callback
	 * @param result Return value or null if nothing to return
	 */
	public final void reportSuccess(DoneExecute callback, Object result) {
		assert(callback != null);
		callback.doneExecute(null, result);
	}

	// ----------------------------------------------
  // C A N C E L L I N G  E X E C U T I O N
	// ----------------------------------------------

	/**
	 * Flag indicating that a command is executing.
	 * <br/>
	 * This flag should not be used in the implementation of commands but
   * must be managed by the command execution.
   * The flag is set to true before a command is executed and has to
   * be reset after execution.
   */
  private final static AtomicBoolean executing = new AtomicBoolean();

	/**
	 * Static, so shared by all commands. While it is set, WRUserInteraction is also forced into
	 * non-interactive mode.
	 */
	public static final void setExecuting(boolean value) {
    executing.set(value);
    WRUserInteraction.setForceNonInteractiveMode(value);
	}

	public static final boolean isExecuting() {
	  return executing.get();
	}
	
  @Override
  public void onInputEvent(String type, Object value) {
    if ("operation".equals(type)&& "INTERRUPT".equals(value)) {
	    // Shares this lock with createProgressMonitor. An interrupt either cancels the existing
	    // monitor or sets fCancelled, which a monitor created later copies.
	    synchronized (this) {
	      if (fProgressMonitor != null)
	        fProgressMonitor.setCanceled(true);
	      fCancelled = true;
	    }
	  }
  }
  
  /**
   * Tells whether the given command should be hidden.
   * 
   * <p>The command is hidden if it matches one of the comma separated glob
   * patterns in the default-scope preference "wrtool-patterns" of this bundle.
   * The patterns are read once on first call.</p>
   * 
   * @param command The command name.
   * 
   * @return <code>true</code> if the command matches a filter pattern,
   * <code>false</code> otherwise. 
   */
  protected boolean isHiddenCommand(String command) {
    // The preference is read only once per class load. If the value is missing, filtering stays
    // off from then on. Patterns are split on commas without trimming, so "a, b" yields a pattern
    // with a leading space.
    if (!sOEMFilterInit) {
      String patterns = DefaultScope.INSTANCE.getNode(CoreBundleActivator.getUniqueIdentifier()).get("wrtool-patterns", null);
      if (patterns != null) {
        sOEMFilterPatterns = new ArrayList<GlobMatcher>();
        String[] patternList = patterns.split(",");
        for (String pattern : patternList) {
          GlobMatcher m = new GlobMatcher(pattern);
          sOEMFilterPatterns.add(m);
        }
        sOEMFilterEnabled = true;
      }
      sOEMFilterInit = true;
    }
    
    if (sOEMFilterEnabled) {
      for (GlobMatcher m : sOEMFilterPatterns) {
        if (m.matches(command)) return true;
      }
    }
    return false;
  }

  /**
	 * <p>
	 * Use this method to process {@link IProgressMonitor} events and check for
	 * command cancellation.
	 * </p>
	 * <p>
	 * An operation can be cancelled by calling the
	 * {@link IProgressMonitor#setCanceled(boolean)} method.
	 * </p>
	 * <p>
	 * This method create and use an NullProgressMonitor to check the command
	 * cancel requests.
	 * </p>
	 *
	 * @param reportTasks
	 *          <code>true</code> to report {@link IProgressMonitor#beginTask(String, int)}
	 *          events; <code>false</code> to not report these events.
	 *
	 * @param reportSubTasks
	 *          <code>true</code> to report {@link IProgressMonitor#subTask(String)}
	 *          events; <code>false</code> to not report these events.
	 *
	 * @return A {@link IProgressMonitor} instance.
	 */
	protected final IProgressMonitor getProgressMonitor(boolean reportTasks, boolean reportSubTasks){
	  // The monitor reads these flags live, so each call also changes what an already created
	  // monitor reports.
	  this.fReportTasks = reportTasks;
	  this.fReportSubTasks = reportSubTasks;
	  // createProgressMonitor repeats the null check under the lock.
	  if (this.fProgressMonitor == null)
	    return createProgressMonitor();
	  return this.fProgressMonitor;
	}

  /**
   * Create the progressMonitor to check cancel requests.
   *
   * @return The progressMonitor
   */
  private IProgressMonitor createProgressMonitor(){
    synchronized (this) {
      if (fProgressMonitor == null) {
        fProgressMonitor = new NullProgressMonitor(){
          private String fTaskName;
          private Object fSubTaskName;

          @Override
          public void setTaskName(String name) {
            // Only a changed name is reported, so repeated calls with the same text send one
            // progress message. reportProgress needs the token and service that execute sets.
            if (fReportTasks && !name.equals(fTaskName)) {
              fTaskName = name;
              reportProgress(name);
            }
          }

          @Override
          public void beginTask(String name, int totalWork) {
            // totalWork is ignored; beginTask only reports the name.
            setTaskName(name);
          }

          @Override
          public void subTask(String name) {
            if (fReportSubTasks && !name.equals(fSubTaskName)) {
              fSubTaskName = name;
              reportProgress(name);
            }
          }

        };
        // Carries over an interrupt that arrived before the monitor existed.
        if (fCancelled)
          fProgressMonitor.setCanceled(true);
      }
    }
    return fProgressMonitor;
  }
  
  private String formatDescriptionForLongHelp(String desc) {
    // Needs a non-empty string; both callers pass only non-blank text. Example: "lists targets"
    // becomes "Lists targets.".
    String newDesc = desc.substring(0, 1).toUpperCase() + desc.substring(1);
    if (newDesc.charAt(newDesc.length()-1) != '.') {
      newDesc += ".";
    }
    return newDesc;
  }

	/**
	 * Created lazily and reset to null at the start of each execute.
	 */
	private NullProgressMonitor fProgressMonitor;
	private boolean fReportTasks;
	private boolean fReportSubTasks;

  // ----------------------------------------------
  // H T M L  F O R M A T
  // ----------------------------------------------

  @Override
	public String formatHTMLHelp(int maxFormatLength) {
    StringBuilder out = new StringBuilder();

    @SuppressWarnings("restriction")
    com.belretec.shell.core.service.ShellServiceManager ssm = com.belretec.shell.core.service.ShellServiceManager.getInstance();
    ICommandGroup cmdGroup = ssm.getCommandGroupById(this.getCommandGroupId());
    String cmd = "";
    if (cmdGroup != null) {
      cmd += cmdGroup.getFullName();
    }
    cmd += getName();
    
    // Add anchor to the full command name
    String anchor = cmd.replaceAll(" ", "_");
    // Spaces in the full name become underscores, forming the anchor that the breadcrumb links
    // point to.
    out.append("<a name=\"" + anchor + "\"></a>\n");
    out.append("<div class=\"breadcrumb\">");
    out.append("<a href=\"#index\">Index</a>\n");
    
    // Add a breadcrumb of all command groups that this command belongs to.
    List<String> cmdGroupsList = Arrays.asList(anchor.split("_"));
    // Every segment except the last gets a link whose target is the underscore-joined prefix.
    // Example: anchor sys_target_list links sys and sys_target, and list gets no link.
    if (cmdGroupsList.size() > 1) {
      StringBuilder sb = new StringBuilder();
      sb.append(cmdGroupsList.get(0));
      out.append("<a href=\"#" + sb.toString() + "\">" + sb.toString() + "</a>\n");
      for (String cmdGroupName : cmdGroupsList.subList(1, cmdGroupsList.size()-1)) {
        sb.append("_" + cmdGroupName);
        out.append("<a href=\"#" + sb.toString() + "\">" + cmdGroupName + "</a>\n");
      }
    }
    out.append("</div>");
    out.append("\n<h2 class=\"title\">" + cmd + "</h2>\n");

    // Add the parameter usage and the short command description
    String paramUsage = getParameterUsage();
    // Escaped once here, then reused in the abbrev line below.
    paramUsage = escapeHTML(paramUsage);
    out.append("<p><code>");
    out.append(cmd);
    out.append(" ");
    out.append(paramUsage);
    out.append("</code></p>\n");
    String abbrev = getAbbrev();
    if (abbrev != null && !"".equals(abbrev.trim())) {
      abbrev = escapeHTML(abbrev);
      out.append("<p>");
      out.append(abbrev.trim());
      out.append(" ");
      out.append(paramUsage);
      out.append("</p>\n");
    }
    
    // Add a full description and purpose (if applicable)
    out.append("\n<h3>Description:</h3>\n");
    String [] lines;
    out.append("<p>");
    if (getDescription() != null && !"".equals(getDescription().trim())) {
      String desc = escapeHTML(getDescription());
      lines = HelpUtils.split(formatDescriptionForLongHelp(desc).trim(), maxFormatLength);
      for (String line : lines) {
        out.append("    ");
        out.append(line);
        out.append("<br />");
      }
    }
    if (getPurpose() != null && !"".equals(getPurpose().trim())) {
      String purpose = escapeHTML(getPurpose());
      lines = purpose.split("\\n");
      for (String line : lines){
        out.append("    ");
        out.append(line.trim());
        out.append("<br />");
      }
    }
    out.append("</p>\n");
    
    // Add parameter descriptions
    if (!getParameters().isEmpty()) {
      out.append("\n<h3>Parameters:</h3>\n");
      for (AbstractCmdParameter param : getParameters()) {
        appendParameterHTML(out, param, maxFormatLength);
      }
    }

    // Add help entry for command examples (if available)
    if (!(getExamples() == null || getExamples().isEmpty())) {
      out.append("\n<h3>Examples:</h3>\n");
      String examples = escapeHTML(getExamples());
      lines = examples.split("\\n");
      out.append("<p>");
      for (String line : lines){
        out.append("    ");
        out.append(line.trim());
        out.append("<br />");
      }
      out.append("</p>\n");
    }
    
    return out.toString();
  }
  
  /**
   * & is escaped first so that the ampersands produced by the later replacements are not escaped a
   * second time.
   */
  private String escapeHTML(String in) {
    in = in.replaceAll("&", "&amp;");
    in = in.replaceAll("<", "&lt;");
    in = in.replaceAll(">", "&gt;");
    return in;
  }
  
  private String getFullName() {
    @SuppressWarnings("restriction")
    com.belretec.shell.core.service.ShellServiceManager ssm = com.belretec.shell.core.service.ShellServiceManager.getInstance();
    ICommandGroup cmdGroup = ssm.getCommandGroupById(this.getCommandGroupId());
    String fullName = "";
    if (cmdGroup != null) {
      fullName += cmdGroup.getFullName();
    }
    fullName += getName();
    return fullName;
  }
}
