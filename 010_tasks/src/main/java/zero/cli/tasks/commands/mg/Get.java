/*
 * Looks up modules that match dependency patterns through SyncRepository and prints their names,
 * as the module group "get" subcommand. It also offers get(), which resolves dependencies with
 * GetModules and stores the remote, local and combined module lists for the getters. runTask
 * pushes a default ZeroContext for the repository and its module group, parses -n, -report and
 * -json, hands off to getModules, and pops the context in finally. Timeouts, resolve failures, CLI
 * errors and errors reported by Report all become exit code 1 in /config/exitCode unless a nonzero
 * code is already set. With -json, results go to standard output; otherwise they go to the log at
 * INFO.
 */
package zero.cli.tasks.commands.mg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.SyncRepository;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.GetModules;
import zero.cli.tasks.repo.management.Report;
import zero.cli.tasks.repo.management.ZeroContext;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class Get extends ZeroSubTask {

	private static final String CLASS_NAME = Get.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * These three lists are filled only by get() and stay null until it has run.
	 */
	private List<Dependency> remoteModules = null;
	private List<Dependency> localModules = null;
	private List<Dependency> modules = null;

	/**
	 * This keyword, along with "*", "*:*" and "*:*:*", collapses the whole request into a single
	 * "*:*" dependency.
	 */
	public static final String ALL = "all";


	/**
	 * @see zero.cli.tasks.commands.ZeroSubTask#runTask(java.util.List)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void runTask(List<String> arguments) {
		final String sourceMethod = "runTask";
		LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup update");
		
		try {
			// The context must be in place before getModules, which sets keys on
			// ZeroContext.getContext(). The finally block pops it on every path, so the push and
			// pop stay balanced.
			ZeroContext.pushDefaultZeroContext(false, getRepository(), getRepository().getModuleGroup());

			CommandLine parser = new CommandLine();
			List<String> options = getSupportedOptions(); 
			// A parse failure logs the "argument required" message and rethrows, so the outer
			// CliException handler sets the exit code.
			try {
				parser.setValidOptions(options, 1);
				parser.parse(arguments);
			} catch (CliException ex) {
				String msg = Messages.getString("Get.argRequired");
				LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg);
				throw ex;
			}
			
			getModules(parser);

			// Even after a normal run, errors reported by Report turn a 0 exit code into 1.
			if (Report.reportErrors() && (Integer)GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
			
		} catch (TimeOutException ex) {
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
			if ((Integer)GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		} catch (ResolveException ex) {
			// The message has two sections, missing dependencies and then failed downloads, with
			// each dependency on its own indented line. A newline separates the sections only when
			// the first one is non-empty. For example, one missing d1 and one failed d2 give:
			// header, "\n      d1", "\n", second header, "\n      d2".
			List<Dependency> missingDependencies = ex.getMissingDependencies();
			StringBuilder message = new StringBuilder("");
			if (missingDependencies.size() > 0) {
				message.append(Messages.getString("Zero.missingDependencies"));
				for (Dependency d:missingDependencies) {
					message.append("\n      ");
					message.append(d.toString());
				}
			}
			List<Dependency> failedDownloads = ex.getFailedDownloads();
			if (failedDownloads.size() > 0) {
				if (message.length() > 0) { message.append('\n'); }
				message.append(Messages.getString("Zero.failedDownloads"));
				for (Dependency d:failedDownloads) {
					message.append("\n      ");
					message.append(d.toString());
				}
			}
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, message.toString());
			if ((Integer)GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		} 
		catch (CliException ex) {
			if ((Integer)GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		} finally {
			ZeroContext.popContext();
		}

	}

	@SuppressWarnings("unchecked")
	public void getModules(CommandLine parser) throws CliException, ResolveException, TimeOutException {
		final String sourceMethod = "getModules";
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("operationCanTakeTime"));
		Map<String,String> options = new HashMap<String,String>();
		
		// A missing or empty -n defaults to "1" and is passed through as a string under
		// numOfVersions.
		String numofversions = parser.getOption("-n");
		if (numofversions == null || numofversions.length() == 0) {
			numofversions = "1";
		}
		options.put("numOfVersions", numofversions);
		Boolean report = parser.hasOption("-report");
		options.put("report", Boolean.toString(report.booleanValue()));
		List<String> dependencyList = parser.getArguments();
		List<Dependency> dependencies = new ArrayList<Dependency>();
		SyncRepository sync = new SyncRepository(getRepository());
		
		// Also list ibiblio modules; turned off below when all modules are requested
		ZeroContext.getContext().set("zero.context.list.ibiblio", Boolean.TRUE);
		
		// Scanning stops at the first wildcard token and discards any earlier entries. For
		// example, "a b all c" yields only "*:*", with ibiblio listing off.
		for (String a:dependencyList) {
			if (ALL.equals(a) || "*".equals(a) || "*:*".equals(a) || "*:*:*".equals(a)) {
				dependencies = new ArrayList<Dependency>();
				dependencies.add(new Dependency("*:*"));
				ZeroContext.getContext().set("zero.context.list.ibiblio", Boolean.FALSE);
				break;
			}
			dependencies.add(new Dependency(a));
		}
		try {
			// A ResolveException here is logged only at FINE, and whatever modules sync collected
			// are still listed below.
			sync.getDependencies(dependencies, "remote", "localThenRemote", options);
		} catch (ResolveException ex) {
			LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
		}
		
		List<String> artifacts = sync.getModules();
		// Sorting in natural String order makes the printed list alphabetical.
		Collections.sort(artifacts);
		
		boolean json = parser.hasOption("-json");
		// With -json, the names are collected and printed as one JSON array; otherwise a header
		// and each name are logged. An encoding failure is logged and wrapped in CliException.
		if (artifacts != null && artifacts.size() > 0) {
			if (!json) { LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Zero.getList")); };
			List<String> results = new ArrayList<String>();
			for (String artifact:artifacts) {
				if (json) {
					results.add(artifact.toString());
				} else {
					LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, artifact);
				}
			}
			if (json) {
				try {
					System.out.println(Json.encode(results));
				} catch (Exception ex) {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
					throw new CliException(ex);
				}
			}
		} else {
			// The "no modules" message includes the requested dependency list. In JSON mode it is
			// printed as plain text, not JSON-encoded.
			String msg = Messages.getString("getNoModules", dependencies.toString());
			if (json) {
				System.out.println(msg);
			} else {
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
			}
		}
	}

	/**
	 * The passed Dependency objects are modified: an empty org becomes "zero" before each is
	 * turned into its string form. GetModules then resolves them with the given resolver and
	 * reportOnly flag, the three result lists are stored in fields, and only the remote list is
	 * printed. Its log lines use "update" as the source method name.
	 */
	public void get(Dependency[] dependencies, String resolver, boolean reportOnly, boolean json)  throws CliException, ResolveException, TimeOutException {
		final String sourceMethod = "get";
		List<String> artifacts = new ArrayList<String>(dependencies.length);
		for (Dependency dep:dependencies) {
			if (dep.org.length() == 0) {
				dep.org = "zero";
			}

			artifacts.add(dep.toString());
		}
		GetModules getModules = new GetModules(getRepository());
		getModules.setResolver(resolver);
		getModules.setReportOnly(reportOnly);
		getModules.resolveDependencies(artifacts);

		remoteModules = getModules.getRemoteModules();
		localModules = getModules.getLocalModules();
		modules = getModules.getModules();

		if (remoteModules != null && remoteModules.size() > 0) {
			if (!json) { LogHelper.log(log, Level.INFO, CLASS_NAME, "update", Messages.getString("Zero.getList")); };
			List<String> results = new ArrayList<String>();
			for (Dependency a:remoteModules) {
				if (json) {
					results.add(a.toString());
				} else {
					LogHelper.log(log, Level.INFO, CLASS_NAME, "update", a.toString());
				}
			}
			if (json) {
				try {
					System.out.println(Json.encode(results));
				} catch (Exception ex) {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
					throw new CliException(ex);
				}
			}
		}
	}

	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.moduleGroupGet");
	}

	public List<Dependency> getRemoteModules(){
		return remoteModules;
	}

	public List<Dependency> getLocalModules(){
		return localModules;
	}

	public List<Dependency> getModules(){
		return modules;
	}

	/**
	 * A fresh list is built on each call, so callers may change it without affecting later parses.
	 */
	public List<String> getSupportedOptions() {
		List<String> options = new ArrayList<String>();
		options.add("-n");
		options.add("-report");
		options.add("-json");
		return options;
	}

}
