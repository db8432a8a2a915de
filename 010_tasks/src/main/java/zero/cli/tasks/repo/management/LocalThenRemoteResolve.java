/*
 * Resolves an ivy file against the "local" resolver first and falls back to fetching from remote
 * repositories only when the failure names missing dependencies. GetModules downloads those
 * dependencies, and then the same Resolver resolves the file a second time. One error map is
 * shared by both resolve passes and the remote fetch, so errors from every step collect in one
 * place. The update and reportOnly flags are copied into the Resolver at the start of each call,
 * so they must be set before resolveDependencies is called.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.core.logging.LogHelper;

public class LocalThenRemoteResolve {

	/**
	 * Passed to the Resolver on each resolve; it is false unless set.
	 */
	private boolean update;
	private boolean reportOnly;
	private Repository repository;

	private static final String CLASS_NAME = LocalThenRemoteResolve.class
			.getCanonicalName();
	private final static Logger log = Logger.getLogger(LocalThenRemoteResolve.CLASS_NAME);

	public LocalThenRemoteResolve(Repository repository) {
		this.repository = repository;
	}

	public void resolveDependencies(File ivyFile) throws CliException,
			ResolveException, TimeOutException {

		final String methodName = "resolveDependencies";

		// This map is handed to the Resolver and to GetModules, so both passes and the remote
		// fetch record into it.
		Map<String, List<ErrorReport>> moduleErrors = new HashMap<String, List<ErrorReport>>();
		Resolver ivyResolver = new Resolver(repository);

		ivyResolver.setUpdate(update);
		ivyResolver.setReportOnly(reportOnly);
		ivyResolver.setResolver("local");

		try {

			LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "Resolve the ivy file {0}",
					new Object[] { ivyFile.getAbsolutePath() });

			// Failure warnings are off on the first pass because a failure here may still be
			// repaired by the remote fetch.
			ivyResolver.setWarnReportFailures(false);
			ivyResolver.setModuleErrors(moduleErrors);
			ivyResolver.resolveDependencies(ivyFile);
		} catch (ResolveException ex) {
			List<Dependency> missing = ex.getMissingDependencies();
			// With no missing dependencies the failure has some other cause that a download cannot
			// repair, so it is logged and rethrown unchanged.
			if (missing.size() <= 0) {
				String msg = Messages.getString("Zero.reportHadErrors");
				LogHelper.log(log, Level.WARNING, CLASS_NAME, methodName, msg);
				throw ex;
			}

			LogHelper.log(log, Level.INFO, CLASS_NAME, methodName, Messages.getString("LocalThenRemote.missing"));
			for (Dependency dep : missing) {
				LogHelper.log(log, Level.INFO, CLASS_NAME, methodName, "\t{0}", new Object[] { dep.toString() });
			}

			LogHelper.log(log, Level.INFO, CLASS_NAME, methodName, Messages.getString("LocalThenRomote.tryRemote"));
			GetModules getModules = new GetModules(repository);
			try {
				getModules.setModuleErrors(moduleErrors);
				getModules.setWarnReportFailures(false);
				// Failures from the remote fetch are swallowed; whether the build can go on is
				// decided by the second resolve below.
				getModules.getDependencies(missing);
			} catch (ResolveException ex1) {

			} catch (CliException ex1) {
				// Nothing more to do.
			}

			LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "Re-Resolve the ivy file {0}",
					new Object[] { ivyFile.getAbsolutePath() });

			// Warnings are turned on for the final pass because no further retry follows, and any
			// exception from it reaches the caller.
			ivyResolver.setWarnReportFailures(true);
			ivyResolver.setModuleErrors(moduleErrors);
			ivyResolver.resolveDependencies(ivyFile);
		}
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isReportOnly() {
		return reportOnly;
	}

	public void setReportOnly(boolean reportOnly) {
		this.reportOnly = reportOnly;
	}
}
