/*
 * Deletes a named module group's directory from the repository as a CLI subcommand. It refuses
 * when the name matches the module group recorded for the CLI's zero home or for the application
 * directory. runTask reads the first positional argument, checks it against both history lookups,
 * deletes the directory with ToolsUtils.deleteDir and writes the result to the shared
 * /config/exitCode global: 0 on success, and 1 when deletion fails or the directory is missing.
 * Refusals throw CliException, which is caught at the end and sets the exit code to 1 only if it
 * is still 0.
 */
package zero.cli.tasks.commands.mg;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Destroys a 'modulegroup' by deleting its directory from the repository.
 */
public class Destroy extends ZeroSubTask {

	private static final String CLASS_NAME = Destroy.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);


	@Override
	@SuppressWarnings("unchecked")
	public void runTask(List<String> arguments) {
		final String sourceMethod = "runTask";
		LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup destroy");
		
		try {
			CommandLine commandLine = new CommandLine();
			commandLine.setValidOptions(null, 1);
			commandLine.parse(arguments);

			String mgName = (String) commandLine.getArguments().get(0);
			String cliModuleGroup = ZeroHistory.getModuleGroup(getRepository().getZerohome());

			// Can't destroy the module group used by the cli or application
			if (mgName.equals(cliModuleGroup)) {
				LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Destroy.mgUsedByCli", mgName));
				throw new CliException();
			}

			// The second guard uses the application directory's module group, so an application
			// bound to this group also blocks deletion.
			String applicationModuleGroup =  ZeroHistory.getModuleGroup(getRepository().getAppdir());
			if (mgName.equals(applicationModuleGroup)) {
				String moduleName = "";
				// Looking up the module name is only for the warning text; any failure is logged
				// at FINER and the warning prints with an empty name, but the refusal still
				// happens.
				try {
					Dependency module = ZeroBaseTask.getCurrentDependency();
					if (module != null) { moduleName = "(" + module.getOrgName() + ")"; }
				} catch (Exception ex) {
					LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Could not get the module name", ex);
				}
				LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Destroy.mgUsedByModule", mgName, moduleName));
				throw new CliException();
			}

			File moduleGroup = getRepository().getModuleGroupDir(mgName);

			// rc starts at 0 and becomes 1 when deleteDir returns false or the directory does not
			// exist. The not-found case also logs SEVERE and, when FINE is enabled, the repository
			// root that was searched.
			int rc = 0;
			if (moduleGroup.exists()) {
				if (!ToolsUtils.deleteDir(moduleGroup)) {
					rc = 1;
				}
			} else {
				rc = 1;
				String msg = Messages.getString("ModuleGroup.mgNotFound", mgName);
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
				if (log.isLoggable(Level.FINE)) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "modulegroup {0} not found in repository {1}", new Object[] {mgName, getRepository().getRepoRoot()});
				}
			}
			// This path writes the exit code unconditionally, so it overwrites any earlier value,
			// unlike the catch block below.
			GlobalContext.zput("/config/exitCode", rc);
			
		} 
		catch (CliException ex) {
			// Only a 0 exit code is raised to 1; a nonzero code already set elsewhere is kept.
			if ((Integer)GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		}
	}

	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.moduleGroupDestroy");
	}



}
