/*
 * Resolves the dependencies named in an ivy file for an app directory, optionally rolling back a
 * history file first and recording which app roots and modules make up the workspace. runTask
 * finds the app root and hands it to the three-argument resolve, which parses options, picks the
 * ivy file, handles rollback, stores or deletes the "zero.workspace" entry, and then passes the
 * ivy file to either LocalThenRemoteResolve or a named Resolver. Resolve and timeout failures are
 * caught and reported only by setting "/config/exitCode" in GlobalContext, while a CliException is
 * left for runTask to turn into an exit code.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.peers.cli.CLIWorkspace;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.LocalThenRemoteResolve;
import zero.cli.tasks.repo.management.Resolver;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Resolves a module or application's dependencies.
 * <p>
 * <i>appRootDir</i> identifies the current application directory, which
 * contains <i>config/ivy.xml</i>. Specify the <i>-ivy</i> arg to use a
 * different ivy file.
 * <p>
 * An Ivy "resolver" can be specified by using the <i>-resolver</i> arg. By
 * default, the "localThenRemote" resolve is used.
 * <p>
 * 
 */
public class Resolve extends ZeroBaseTask {
	private static final String CLASS_NAME = Resolve.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * The value picked here drives the flow: rollback reverts history first and may return early,
	 * update turns on the resolver's update flag, and resolve does neither.
	 */
	public static enum ResolveType {
		resolve, update, rollback
	}

	/**
	 * Run the task.
	 * 
	 * @param args
	 *            command line arguments
	 */
	@Override
	public void runTask(List<String> args) {
		final String sourceMethod = "runTask";
		LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "resolve");

		try {
			File appRootDir = getAppRoot();
			resolve(args, appRootDir);
		} catch (CliException ex) {
			// Exit code 1 is set only when no earlier step has already recorded a nonzero code, so
			// a more specific code is kept.
			if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0)
				GlobalContext.zput("/config/exitCode", 1);
		}
	}

	public void resolve(List<String> args, File appRootDir) throws CliException {
		// Passing ResolveType.resolve means no history rollback and the update flag off.
		resolve(args, appRootDir, ResolveType.resolve);
	}

	/**
	 * @param type
	 *            <code>type</code> can be one of resolve (default), update, or
	 *            rollback.
	 */
	public void resolve(List<String> args, File appRootDir, ResolveType type) throws CliException {
		final String sourceMethod = "resolve";
		CommandLine parser;
		try {
			if (appRootDir == null) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("Zero.appDirRequired"));
				throw new CliException();
			}

			parser = new CommandLine();
			parser.setValidOptions(getSupportedOptions(), 0);
			parser.parse(args);

			String ivy = parser.getOption("-ivy");
			File ivyFile;
			// A missing -ivy option and the "_DEFAULT_" value both fall back to config/ivy.xml
			// under the app root; for example, appRootDir /apps/a gives /apps/a/config/ivy.xml.
			if (ivy == null || "_DEFAULT_".equals(ivy)) {
				ivy = "ivy.xml";
				ivyFile = new File(appRootDir, "config" + File.separator + ivy);
			} else {
				LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Resolve against specified ivy file {0}", new Object[] { ivy });
				// A path given with -ivy is used as it is, so a relative path resolves against the
				// working directory, not the app root.
				ivyFile = new File(ivy);
			}

			// This check runs before rollback, so a missing ivy file fails with CliException even
			// when rolling back.
			if (!ivyFile.exists()) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, 
						Messages.getString("Zero.ivyFileDoesNotExist",
								ivyFile.getPath(), appRootDir.getPath()));
				throw new CliException();
			}

			if (type.equals(ResolveType.rollback) == true) {
				try {
					// Rollback stops without resolving when the history is unchanged or cannot be
					// found or read; these cases are logged and leave the exit code untouched.
					if (ZeroHistory.revertHistoryFile(getRepository()) == false) {
						// no change to history
						LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
								"History has not changed; no rollback necessary");
						return;
					}
				} catch (FileNotFoundException ex) {
					// non-existent history file
					String msg = Messages.getString("couldNotFindHistory");
					LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg, ex);
					return;
				} catch (IOException ex) {
					// could not read history file
					String msg = Messages.getString("couldNotFindHistory");
					LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg, ex);
					return;
				}
			}

			// Set resolver name if specified
			String resolver = parser.getOption("-resolver");
			if (resolver == null) {
				resolver = "localThenRemote";
			}

			if (parser.hasOption("-ignorepeers")) {
				// With -ignorepeers the stored workspace is deleted and any -dir and -module
				// options are never read.
				ZeroWorkspace.deleteWorkspace("zero.workspace");
			} else {
				// useDefault stays true only when neither -dir nor -module gives a non-empty list;
				// then the app root's parent is added, so /apps/a makes /apps the root.
				boolean useDefault = true;
				CLIWorkspace workspace = new CLIWorkspace();
				//
				// First, add app roots given by -dir args
				//
				List<String> appRoots = parser.getOptionList("-dir");
				if (appRoots != null && appRoots.size() > 0) {
					useDefault = false;
					for (String root : appRoots) {
						workspace.addAppRoot(new File(root));
					}
				}
				//
				// Add modules using -module
				//
				List<String> modules = parser.getOptionList("-module");
				if (modules != null && modules.size() > 0) {
					useDefault = false;
					for (String module: modules) {
						workspace.addModule(new File(module));
					}
				
				}
				//
				// Otherwise, add the appRoot's parent directory to the workspace.
				//
				if (useDefault) {
					workspace.addAppRoot(appRootDir.getParentFile());
				}
				// The workspace goes under the same key that -ignorepeers deletes, so the two
				// branches act on one shared entry.
				ZeroWorkspace.putWorkspace("zero.workspace", workspace);
			}

			boolean update = (type.equals(ResolveType.update)) ? true : false;

			// Only the exact name "localThenRemote" uses LocalThenRemoteResolve; any other name
			// goes to the generic Resolver through setResolver.
			if ("localThenRemote".equals(resolver)) {
				LocalThenRemoteResolve localThenRemote = new LocalThenRemoteResolve(getRepository());
				localThenRemote.setUpdate(update);
				boolean report = parser.hasOption("-report");
				localThenRemote.setReportOnly(report);

				localThenRemote.resolveDependencies(ivyFile);
			} else {
				Resolver ivyResolver = new Resolver(getRepository());
				ivyResolver.setUpdate(update);
				boolean report = parser.hasOption("-report");
				ivyResolver.setReportOnly(report);

				ivyResolver.setResolver(resolver);
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, 
						Messages.getString("Zero.resolving", ivyFile.getAbsolutePath()));
				ivyResolver.resolveDependencies(ivyFile);
			}
		} catch (ResolveException ex) {
			List<Dependency> missingDependencies = ex.getMissingDependencies();
			StringBuilder message = new StringBuilder("");
			// Missing dependencies come first, then failed downloads after a newline, with each
			// dependency on its own line indented six spaces; if both lists are empty, an empty
			// message is logged. Unlike the other paths, this one sets the exit code to 1 even
			// when a code is already set.
			if (missingDependencies.size() > 0) {
				message.append(Messages.getString("Zero.missingDependencies"));
				for (Dependency d : missingDependencies) {
					message.append("\n      ");
					message.append(d.toString());
				}
			}
			List<Dependency> failedDownloads = ex.getFailedDownloads();
			if (failedDownloads.size() > 0) {
				if (message.length() > 0) {
					message.append('\n');
				}
				message.append(Messages.getString("Zero.failedDownloads"));
				for (Dependency d : failedDownloads) {
					message.append("\n      ");
					message.append(d.toString());
				}
			}
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, message.toString());
			GlobalContext.zput("/config/exitCode", 1);
		} catch (TimeOutException ex) {
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
			if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0)
				GlobalContext.zput("/config/exitCode", 1);
		}
	}

	/**
	 * Gets the command name.
	 * 
	 * @return command name
	 */
	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.resolve");
	}

	/**
	 * -dir and -module are read with getOptionList, the others with getOption or hasOption.
	 */
	public List<String> getSupportedOptions() {
		List<String> options = new ArrayList<String>();
		options.add("-ivy");
		options.add("-resolver");
		options.add("-report");
		options.add("-ignorepeers");
		options.add("-dir");
		options.add("-module");
		return options;
	}
}
