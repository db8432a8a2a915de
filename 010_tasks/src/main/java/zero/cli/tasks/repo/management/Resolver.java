/*
 * Resolves an Ivy module descriptor against the configured repository and, unless report-only mode
 * is set, retrieves the resolved files into the application; it also lists the organisations,
 * modules and revisions that a named Ivy resolver can see. Each public operation builds a Manager
 * from the conflict manager, resolver name and optional shared repository path, initializes Ivy
 * from the Repository, and calls done() in a finally block. resolveDependencies checks its inputs
 * and validates the ivy file, sets settings variables, pushes a ZeroContext carrying the module
 * error map and module group, takes a write lock on the module group directory, then resolves and
 * retrieves. After that it writes the resolve history, prints module information or reports
 * errors. The listing methods walk ChainResolver members recursively and gather entries from the
 * resolvers inside them; all behaviour is steered by mutable fields set before each call.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.event.EventManager;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.search.ModuleEntry;
import org.apache.ivy.core.search.OrganisationEntry;
import org.apache.ivy.core.search.RevisionEntry;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.circular.CircularDependencyException;
import org.apache.ivy.plugins.latest.ArtifactInfo;
import org.apache.ivy.plugins.latest.LatestStrategy;
import org.apache.ivy.plugins.matcher.Matcher;
import org.apache.ivy.plugins.matcher.PatternMatcher;
import org.apache.ivy.plugins.resolver.AbstractResolver;
import org.apache.ivy.plugins.resolver.ChainResolver;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.plugins.resolver.util.ResolvedResource;
import org.apache.ivy.util.filter.Filter;

import zero.cli.tasks.CliException;
import zero.cli.tasks.DefaultMonitor;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Monitor;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.commands.Version;
import zero.cli.tasks.concurrent.InvalidLockException;
import zero.cli.tasks.concurrent.Lock;
import zero.cli.tasks.concurrent.ReadWriteLock;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * This class resolves an ivy file and optionally retrieves all of its
 * dependencies.
 */
public class Resolver {

	/**
	 * Name of the ivysettings property for explicitly controlling whether the
	 * project revision property should be considered.
	 */
	public static final String ZERO_PROJECT_CHECK_VERSION = "zero.project.check.version";

	/**
	 * Handed to every Manager constructor in this class; stays null unless setConflictManager is
	 * called.
	 */
	private String conflictManager;
	private static final String CLASS_NAME = Resolver.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
	private Repository repository;
	/**
	 * Read only through getMaven2, which turns a null back into TRUE.
	 */
	private Boolean maven2 = Boolean.TRUE;
	/**
	 * Name of the Ivy resolver, "local" by default; the listing methods look it up in the
	 * settings, and resolveDependencies passes it to the Manager only when it is non-null.
	 */
	private String resolver = "local";
	private Boolean writeResolvedProperties = Boolean.TRUE;
	/**
	 * The constructor fills this with a DefaultMonitor; it is registered as an Ivy transfer
	 * listener on every resolve and handed to the Manager only when non-null.
	 */
	private Monitor monitor = null;
	private Boolean includeRootProject = Boolean.TRUE;
	/**
	 * Passed on to the Retriever only when non-null, so a null list leaves the Retriever's own
	 * default in place.
	 */
	private List<ToolCallable> extensions = null;

	/**
	 * Gates the SEVERE logs for bad inputs and the per-dependency warnings in reportError; the
	 * repository check, URL conversion, resolve exceptions and the final download-failure warning
	 * log regardless of this flag.
	 */
	private boolean warnReportFailures = true;
	/** Indicates whether explicit updating of the module is desired */
	private boolean update = false;

	/** Setting this to true causes the resolve to happen, but not the retrieve */
	private boolean reportOnly = false;

	/**
	 * Path to the context sensitive repository to use for resolving
	 * dependencies
	 */
	private String sharedRepoPath = null;

	/** A map of module command names and potential errors */
	private Map<String, List<ErrorReport>> moduleErrors = null;

	/** Timeout for acquiring and holding a lock */
	private static long TIMEOUT = 180000;

	/**
	 * The repository is not checked here; a null value is only rejected when resolveDependencies
	 * runs.
	 */
	public Resolver(Repository repository) {
		setMonitor(new DefaultMonitor());
		this.repository = repository;
	}

	/**
	 * Returns the files the Retriever copied, or an empty list in report-only mode. Each
	 * precondition failure (no repository, zerohome, app dir, a missing ivy file or a directory)
	 * throws a CliException with no cause. ResolveException comes only from reportError, and
	 * TimeOutException from taking the write lock.
	 */
	public List<File> resolveDependencies(File ivyFile) throws CliException, ResolveException,
			TimeOutException {
		String sourceMethod = "resolveDependencies";

		List<File> files = new ArrayList<File>();
		// This message is logged whatever isWarnReportFailures returns, unlike the checks below.
		if (repository == null) {
			String msg = Messages.getString("Zero.repositoryNotFound");
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			throw new CliException();
		}

		File zeroHome = repository.getZerohome();
		if (zeroHome == null) {
			String msg = Messages.getString("Zero.requiredParameter", "zerohome");
			if (isWarnReportFailures()) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			}
			throw new CliException();
		}

		File appDir = repository.getAppdir();
		if (appDir == null) {
			String msg = Messages.getString("Zero.appDirRequired");
			if (isWarnReportFailures()) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			}
			throw new CliException();
		}

		if (!ivyFile.exists()) {
			String msg = Messages.getString("Zero.ivyFileDoesNotExist", ToolsUtils.getPath(ivyFile));
			if (isWarnReportFailures()) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			}
			throw new CliException();
		}

		if (ivyFile.isDirectory()) {
			String msg = Messages.getString("Zero.fileNotAFile", ToolsUtils.getPath(ivyFile));
			if (isWarnReportFailures()) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			}
			throw new CliException();
		}

		Manager manager = null;

		// The outer try exists so that manager.done() runs for any failure after the Manager is
		// built; before that point manager is still null and the finally does nothing.
		try {
			try {
				URL ivySchema = null;
				try {
					// A missing schema is tolerated: ivySchema stays null and the document is
					// still parsed, only without schema validation.
					ivySchema = IvyUtils.getIvySchema(zeroHome);
				} catch (Exception ex) {
					LogHelper
							.log(log, Level.FINE, CLASS_NAME, sourceMethod,
									"The ivy.xsd file could not be located, the ivy file will not be validated");
				}
				// Any parse or validation error lands in the catch below, which deletes the
				// resolved-properties file so an earlier resolve status does not outlive an
				// invalid ivy file.
				IvyUtils.getDocument(ivyFile, ivySchema);
			} catch (Exception ex) {
				// this file indicates the resolve status. if the ivyfile is not
				// valid then we should remove it
				File resolvedInfo = ToolsUtils.getZeroResolvedProperty(appDir);
				// A failed delete only produces a warning; the CliException below is thrown either
				// way.
				if (resolvedInfo.exists() && !resolvedInfo.delete()) {
					LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages
							.getString("Zero.deleteFailed", ToolsUtils.getPath(resolvedInfo)));
				}

				if (isWarnReportFailures()) {
					String msg = Messages.getString("invalidIvy", ToolsUtils.getPath(ivyFile));
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
				}
				throw new CliException(ex);
			}

			// The Manager is built only after the ivy file has parsed, so an invalid file never
			// creates one.
			manager = new Manager(conflictManager);

			if (monitor != null) {
				manager.setMonitor(monitor);
			}

			if (resolver != null) {
				manager.setResolverName(getResolver());
				LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
						Messages.getString("Zero.resolver", getResolver()));
			}

			if (sharedRepoPath != null) {
				manager.setSharedRepoPath(sharedRepoPath);
			}

			// The monitor, resolver name and shared path are given to the Manager before
			// initializeIvy here, whereas the listing methods set the monitor only after
			// initialization.
			Ivy ivy = manager.initializeIvy(repository);
			// The variable is always written, as "true" or "false", so ivysettings can read it in
			// either case.
			boolean projectversioncheck = repository.getCheckProjectVersion();
			if (projectversioncheck) {
				ivy.getSettings().setVariable(ZERO_PROJECT_CHECK_VERSION, "true");
			} else {
				ivy.getSettings().setVariable(ZERO_PROJECT_CHECK_VERSION, "false");
			}

			ResolveReport report = null;

			Lock lock = null;
			try {
				// The context is pushed before the lock is taken and popped in the inner finally,
				// whether or not the lock was obtained; moduleErrors is stored as is, even when
				// null.
				ZeroContext.pushNewContext();
				ZeroContext.getContext().set("modules", moduleErrors);
				ZeroContext.getContext().set("current_module_group",
						repository.getModuleGroup());

				try {
					// If the lock file cannot be created, the InvalidLockException is logged at
					// FINER and the resolve goes on without a lock; lock stays null, so unlock is
					// skipped. A TimeOutException is not caught and leaves the method.
					lock = ReadWriteLock.writeLock(repository.getModuleGroupDir(), TIMEOUT);
				} catch (InvalidLockException e) {
					LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod,
							"Could not create lock file", e);
				}

				try {
					// Each call registers the monitor as a transfer listener and may add a report
					// outputter to this Ivy instance.
					ResolveOptions resolveOptions = getResolveOptions(ivy);
					// The history file path is handed to the settings only for a normal resolve;
					// when update is set the variable is left unset.
					if (!isUpdate()) {
						ivy.getSettings().setVariable(
								"zero.resolved.history.file.path",
								ToolsUtils.getPath(ZeroHistory.getResolveHistory(appDir)));
					}

					URL ivyUrl = null;
					try {
						ivyUrl = ivyFile.toURL();
					} catch (MalformedURLException ex) {
						String msg = Messages.getString("malformedURL", ToolsUtils
								.getPath(ivyFile));
						LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
						throw new CliException(ex);
					}

					try {
						// Circular dependencies, illegal arguments and I/O errors are each logged
						// with the ivy path and wrapped as a CliException cause.
						report = ivy.resolve(ivyUrl, resolveOptions);
					} catch (CircularDependencyException ex) {
						LogHelper
								.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages
										.getString("Resolver.circularDependency", ex.getMessage()),
										ex);
						throw new CliException(ex);
					} catch (IllegalArgumentException ex) {
						String msg = Messages.getString("Resolver.illegalArgument", ex.getMessage(),
								ToolsUtils.getPath(ivyFile));
						LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
						throw new CliException(ex);
					} catch (IOException ex) {
						String msg = Messages.getString("resolveIOError", ToolsUtils
								.getPath(ivyFile));
						LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
						throw new CliException(ex);
					}

					// In report-only mode nothing is retrieved and files stays the empty list
					// created above.
					if (!isReportOnly()) {
						Retriever retriever = new Retriever(repository);

						if (extensions != null) {
							retriever.setExtensions(extensions);
						}

						retriever.setWriteResolvedProperties(getWriteResolvedProperties());
						retriever.setIncludeRootProject(getIncludeRootProject());

						try {
							files = retriever.retrieve(ivy, report, manager);
						} catch (IOException ex) {
							String msg = Messages.getString("retrieveIOError", ToolsUtils
									.getPath(ivyFile));
							LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
							throw new CliException(ex);
						}
					}
				} catch (ParseException ex) {
					// A ParseException from resolving is reported as an invalid ivy file; the
					// exception itself goes only into the CliException, not the log.
					String msg = Messages.getString("invalidIvy", ToolsUtils.getPath(ivyFile));
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
					throw new CliException(ex);
				} finally {
					// This finally runs even when retrieval threw. If the report has errors,
					// reportError always throws, and that exception replaces whatever was already
					// propagating. If there are no errors, the history file is written even when
					// retrieval failed.
					if (report != null) {
						if (report.hasError()) {
							reportError(ivy, report);
						} else {
							// Report-only runs write no history; they print the module properties
							// built from the current report.
							if (reportOnly) {
								// we are not writing an history file,
								// instead we are printing out the current
								// module information
								Properties props = ZeroHistory.getCurrentResolve(report, repository);
								String message = Messages.getString("Version.moduleInformation");
								Version.displayModuleDependencies(props, message, null);
							} else {
								ZeroHistory.writeHistoryFile(report, repository);
							}
						}
					} else {
						if (log.isLoggable(Level.FINE)) {
							LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages
									.getString("Resolver.noIvyReport"));
						}
					}
				}

				// Reached only when the report had no errors, because reportError always throws.
				if (report != null) {
					if (log.isLoggable(Level.FINE)) {
						LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages
								.getString("Resolver.resolveTime",
										Long.valueOf(report.getDownloadTime())));
					}
				}
			} finally {
				// The lock is released before the context is popped, and both happen on every exit
				// from the block.
				if (lock != null) {
					lock.unlock();
				}
				ZeroContext.popContext();
			}
		} finally {
			if (manager != null) {
				manager.done();
			}
		}
		return files;
	}

	/**
	 * Lazily turns null into TRUE, so after setMaven2(null) this still returns TRUE.
	 */
	public Boolean getMaven2() {
		if (maven2 == null) {
			maven2 = Boolean.TRUE;
		}
		return maven2;
	}

	public void setMaven2(Boolean maven2) {
		this.maven2 = maven2;
	}

	public String getResolver() {
		return resolver;
	}

	public void setResolver(String resolver) {
		this.resolver = resolver;
	}

	public Boolean getWriteResolvedProperties() {
		return writeResolvedProperties;
	}

	public void setWriteResolvedProperties(Boolean writeResolvedProperties) {
		this.writeResolvedProperties = writeResolvedProperties;
	}

	/**
	 * Uses whichever Ivy instance the current IvyContext holds, so it only has an effect while a
	 * resolve has that context set up. A ZeroIvy is interrupted through interruptSafely, and any
	 * other Ivy through Ivy.interrupt; with no Ivy it does nothing.
	 */
	public void interrupt(Thread operatingThread) {
		Ivy ivy = IvyContext.getContext().getIvy();
		if (ivy != null) {
			if (ivy instanceof ZeroIvy) {
				((ZeroIvy) ivy).interruptSafely(operatingThread);
			} else {
				ivy.interrupt(operatingThread);
			}
		}
	}

	public List<ToolCallable> getExtensions() {
		return extensions;
	}

	public void setExtensions(List<ToolCallable> extensions) {
		this.extensions = extensions;
	}

	/**
	 * Fixed defaults: every configuration ("*"), no revision override, no validation, network
	 * allowed, transitive, useOrigin on, and downloading only when not in report-only mode. XML
	 * reports are enabled only when the app dir exists, in which case a "reports" directory is
	 * created under it.
	 */
	private ResolveOptions getResolveOptions(Ivy ivy) throws CliException {
		String[] confs = null;
		String revision = null;
		boolean validate = false;
		boolean useCacheOnly = false;
		boolean transitive = true;
		boolean useOrigin = true;
		boolean download = true;
		boolean outputReport = false;
		Filter artifactFilter = null;

		EventManager eventManager = ivy.getEventManager();

		// Called on every resolve, so repeated resolves on the same Ivy instance register the
		// monitor again.
		eventManager.addTransferListener(monitor);

		confs = new String[] { "*" };
		download = !isReportOnly();

		File appDir = repository.getAppdir();

		// When the app dir is absent, outputReport stays false and no outputter is added.
		if (appDir != null && appDir.exists()) {
			File reports = ToolsUtils.createFile(appDir, "reports");
			ToolsUtils.mkdirs(reports);

			ZeroXmlReportOutputter outputter = new ZeroXmlReportOutputter();
			outputter.setReportParentDir(reports);
			ivy.getSettings().addReportOutputter(outputter);

			outputReport = true;
		}

		ResolveOptions resolveOptions = getResolveOptions(ivy, confs, revision, validate,
				useCacheOnly, transitive, useOrigin, download, outputReport, artifactFilter);

		return resolveOptions;
	}

	/**
	 * Both cache patterns are set to the same layout. For example, organisation "org.example",
	 * module "util", type "jar", artifact "util", revision "2.1" and ext "jar" give
	 * org.example/util/jars/util-2.1.jar.
	 */
	private ResolveOptions getResolveOptions(Ivy ivy, String[] confs, String revision,
			boolean validate, boolean useCacheOnly, boolean transitive, boolean useOrigin,
			boolean download, boolean outputReport, Filter artifactFilter) throws CliException {

		ivy.getSettings().setDefaultCacheIvyPattern("[organisation]/[module]/[type]s/[artifact]-[revision].[ext]");
		ivy.getSettings().setDefaultCacheArtifactPattern("[organisation]/[module]/[type]s/[artifact]-[revision].[ext]");

		// useOrigin is set as the settings default rather than on the ResolveOptions.
		ivy.getSettings().setDefaultUseOrigin(useOrigin);

		return new ResolveOptions().setConfs(confs).setRevision(revision).setValidate(validate)
				.setUseCacheOnly(useCacheOnly).setTransitive(transitive).setDownload(download)
				.setOutputReport(outputReport).setArtifactFilter(artifactFilter);
	}

	/**
	 * Always throws. It throws ResolveException when any dependency is unresolved, and otherwise
	 * CliException after logging the comma-joined list of failed downloads.
	 */
	protected void reportError(Ivy ivy, ResolveReport report) throws ResolveException,
			CliException {
		String sourceMethod = "reportError";

		// One entry is added per failed artifact with no deduplication, so a module with two
		// failed artifacts appears twice. With modules A and B failing, missingDeps becomes "A,B",
		// using Dependency.toString.
		List<Dependency> failedDownloads = new ArrayList<Dependency>();
		StringBuilder missingDeps = new StringBuilder("");
		for (ArtifactDownloadReport adr : report.getFailedArtifactsReports()) {
			ModuleRevisionId mrid = adr.getArtifact().getModuleRevisionId();
			Dependency dependency = new Dependency();
			dependency.org = mrid.getOrganisation();
			dependency.name = mrid.getName();
			dependency.revision = mrid.getRevision();
			failedDownloads.add(dependency);
		}

		if (failedDownloads.size() > 0) {
			for (Dependency dep : failedDownloads) {
				if (missingDeps.length() > 0) {
					missingDeps.append(",");
				}
				missingDeps.append(dep);
				if (isWarnReportFailures()) {
					LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString(
							"Resolver.downloadFailed", dep.toString()));
				}
			}
		}

		if (isWarnReportFailures()) {
			// The collected per-module errors are reported only when warnings are enabled.
			Report.reportErrors();
		}

		// Unresolved dependencies take precedence: the report goes to the caller inside
		// ResolveException and the summary warning below is skipped.
		if (report.getUnresolvedDependencies().length > 0) {
			throw new ResolveException(report);
		}
		String msg = Messages.getString("Resolver.downloadFailedForDependencies", missingDeps
				.toString());
		// Reached when artifacts failed but every dependency resolved, or when the report's errors
		// are of some other kind, in which case missingDeps is empty.
		LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg);
		throw new CliException();
	}

	/**
	 * Returns an empty array when no resolver has the configured name; duplicate organisations
	 * from different chain members are kept.
	 */
	public String[] listOrgsByResolver() throws CliException {
		Manager manager = null;
		try {
			manager = new Manager(conflictManager);
			manager.setResolverName(getResolver());

			if (sharedRepoPath != null) {
				manager.setSharedRepoPath(sharedRepoPath);
			}

			// The monitor is attached only after initialization here, unlike in
			// resolveDependencies.
			manager.initializeIvy(repository);

			if (monitor != null) {
				manager.setMonitor(monitor);
			}

			IvySettings settings = manager.getIvy().getSettings();
			List<String> orgs = new ArrayList<String>();

			DependencyResolver dependencyResolver = settings.getResolver(getResolver());
			if (dependencyResolver != null) {
				addOrgs(orgs, dependencyResolver);
			}

			return orgs.toArray(new String[orgs.size()]);
		} finally {
			if (manager != null) {
				manager.done();
			}
		}
	}

	/**
	 * Flattens ChainResolvers depth-first in chain order, so nested chains are followed too;
	 * members that are not DependencyResolvers, null arrays and null entries are skipped.
	 */
	protected void addOrgs(List<String> orgs, DependencyResolver dependencyResolver) {
		if (dependencyResolver instanceof ChainResolver) {
			List<?> resolvers = ((ChainResolver) dependencyResolver).getResolvers();
			for (Object dResolver : resolvers) {
				if (dResolver instanceof DependencyResolver) {
					addOrgs(orgs, (DependencyResolver) dResolver);
				}
			}
		} else {
			OrganisationEntry[] entries = dependencyResolver.listOrganisations();
			if (entries != null) {
				for (int i = 0; i < entries.length; i++) {
					if (entries[i] != null) {
						orgs.add(entries[i].getOrganisation());
					}
				}
			}
		}

	}

	/**
	 * The organisation is passed to each resolver verbatim; no wildcard conversion is done here.
	 */
	public String[] listModulesByResolver(String org) throws CliException {
		Manager manager = null;
		try {
			manager = new Manager(conflictManager);
			manager.setResolverName(getResolver());

			if (sharedRepoPath != null) {
				manager.setSharedRepoPath(sharedRepoPath);
			}

			manager.initializeIvy(repository);

			if (monitor != null) {
				manager.setMonitor(monitor);
			}

			IvySettings settings = manager.getIvy().getSettings();
			List<String> mods = new ArrayList<String>();

			DependencyResolver dependencyResolver = settings.getResolver(getResolver());
			if (dependencyResolver != null) {
				addModules(mods, dependencyResolver, org);
			}

			return mods.toArray(new String[mods.size()]);
		} finally {
			if (manager != null) {
				manager.done();
			}
		}
	}

	/**
	 * A fresh OrganisationEntry is built for each leaf resolver, so every listing is asked of the
	 * resolver that owns it.
	 */
	protected void addModules(List<String> mods, DependencyResolver dependencyResolver, String org) {
		if (dependencyResolver instanceof ChainResolver) {
			List<?> resolvers = ((ChainResolver) dependencyResolver).getResolvers();
			for (Object dResolver : resolvers) {
				if (dResolver instanceof DependencyResolver) {
					addModules(mods, (DependencyResolver) dResolver, org);
				}
			}
		} else {
			ModuleEntry[] entries = dependencyResolver.listModules(new OrganisationEntry(
					dependencyResolver, org));
			if (entries != null) {
				for (int i = 0; i < entries.length; i++) {
					if (entries[i] != null) {
						mods.add(entries[i].getModule());
					}
				}
			}
		}

	}

	/**
	 * Unlike the one-argument overload, this takes patterns. A "*" inside a value becomes ".*" for
	 * the exact-or-regexp matcher, so "zero*" turns into "zero.*" and matches "zero.core". Null or
	 * empty values become "*", Ivy's match-anything expression.
	 */
	public Dependency[] listModulesByResolver(String org, String name) throws CliException {
		Manager manager = null;
		try {
			manager = new Manager(conflictManager);
			manager.setResolverName(getResolver());

			if (sharedRepoPath != null) {
				manager.setSharedRepoPath(sharedRepoPath);
			}

			manager.initializeIvy(repository);

			if (monitor != null) {
				manager.setMonitor(monitor);
			}

			if (org != null && !org.equals("")) {
				org = org.replace("*", ".*");
			} else {
				org = "*";
			}

			if (name != null && !name.equals("")) {
				name = name.replace("*", ".*");
			} else {
				name = "*";
			}

			List<ModuleId> midList = new ArrayList<ModuleId>();
			Ivy ivy = manager.getIvy();
			IvySettings settings = ivy.getSettings();
			// getResolver may return null for an unknown name; listModules then adds nothing and
			// the result is empty.
			listModules(midList, settings.getResolver(getResolver()), ivy, new ModuleId(org, name),
					settings.getMatcher(PatternMatcher.EXACT_OR_REGEXP));

			ModuleId[] mids = midList.toArray(new ModuleId[midList.size()]);

			// pick out the unique organization and module names
			List<Dependency> results = new ArrayList<Dependency>();
			// Uniqueness depends on Dependency.equals; the revision is never set, so only
			// organisation and name take part.
			for (int i = 0; i < mids.length; i++) {
				Dependency dep = new Dependency();
				dep.setOrg(mids[i].getOrganisation());
				dep.setName(mids[i].getName());
				if (!results.contains(dep)) {
					results.add(dep);
				}
			}
			return results.toArray(new Dependency[results.size()]);
		} finally {
			if (manager != null) {
				manager.done();
			}
		}
	}

	/**
	 * For each leaf resolver it lists organisation token values, keeps those matching the
	 * criteria, then lists module token values for each kept organisation. For example, orgs
	 * ["a","b"] with criteria organisation "a" and module "*" add every module of "a" as
	 * ModuleId("a", module). Matches are appended, so duplicates across resolvers are possible.
	 */
	protected void listModules(List<ModuleId> mids, DependencyResolver dependencyResolver, Ivy ivy,
			ModuleId criteria, PatternMatcher matcher) {
		if (dependencyResolver instanceof ChainResolver) {
			List<?> resolvers = ((ChainResolver) dependencyResolver).getResolvers();
			for (Object dResolver : resolvers) {
				if (dResolver instanceof DependencyResolver) {
					listModules(mids, (DependencyResolver) dResolver, ivy, criteria, matcher);
				}
			}
		} else if (dependencyResolver != null) {
			Matcher orgMatcher = matcher.getMatcher(criteria.getOrganisation());
			Matcher modMatcher = matcher.getMatcher(criteria.getName());
			List<String> mods;
			List<String> orgs;
			Map<String, String> tokenValues = new HashMap<String, String>();
			orgs = new ArrayList<String>();
			listTokenValues(orgs, dependencyResolver, "organisation", tokenValues);
			// The criteria organisation, which may still be a pattern such as "*", is used as the
			// literal token value in this branch.
			if (orgs.isEmpty()) {
				// no organisations listed by the resolver: look up modules
				// under the requested organisation directly
				tokenValues.put("organisation", criteria.getOrganisation());
				mods = new ArrayList<String>();
				listTokenValues(mods, dependencyResolver, "module", tokenValues);
				for (int j = 0; j < mods.size(); j++) {
					if (modMatcher.matches(mods.get(j))) {
						mids.add(new ModuleId(criteria.getOrganisation(), mods.get(j)));
					}
				}
			} else {
				for (int i = 0; i < orgs.size(); i++) {
					if (orgMatcher.matches(orgs.get(i))) {
						// tokenValues is reused, and each matching organisation overwrites the
						// previous value before its modules are listed.
						tokenValues.put("organisation", orgs.get(i));
						mods = new ArrayList<String>();
						listTokenValues(mods, dependencyResolver, "module", tokenValues);
						for (int j = 0; j < mods.size(); j++) {
							if (modMatcher.matches(mods.get(j))) {
								mids.add(new ModuleId(orgs.get(i), mods.get(j)));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Appends the resolver's values for the token in the order the resolver returns them; the list
	 * is used for modules as well as organisations despite its parameter name.
	 */
	protected void listTokenValues(List<String> orgs, DependencyResolver resolver, String token,
			Map<String, String> otherTokenValues) {
		orgs.addAll(Arrays.asList(resolver.listTokenValues(token, otherTokenValues)));
	}

	/**
	 * Collects revisions from every leaf resolver. When the configured resolver is an
	 * AbstractResolver, they are sorted with its latest strategy and returned newest first;
	 * otherwise they come back in the order collected. For example, ["1.0","2.0","1.5"] sorted
	 * oldest-first to 1.0, 1.5, 2.0 is returned as 2.0, 1.5, 1.0.
	 */
	public String[] listVersionsByResolver(String org, String module) throws CliException {
		Manager manager = null;
		try {
			manager = new Manager(conflictManager);
			manager.setResolverName(getResolver());

			if (sharedRepoPath != null) {
				manager.setSharedRepoPath(sharedRepoPath);
			}

			manager.initializeIvy(repository);

			if (monitor != null) {
				manager.setMonitor(monitor);
			}

			List<String> revs = new ArrayList<String>();
			IvySettings settings = manager.getIvy().getSettings();

			DependencyResolver dependencyResolver = settings.getResolver(getResolver());
			if (dependencyResolver != null) {
				addVersions(revs, dependencyResolver, org, module);
			}

			if (dependencyResolver instanceof AbstractResolver) {
				LatestStrategy strategy = ((AbstractResolver) dependencyResolver)
						.getLatestStrategy();

				ArtifactInfo[] infos = new ArtifactInfo[revs.size()];
				int i = 0;
				for (String rev : revs) {
					// Each revision is wrapped in a ResolvedResource with no resource so the
					// strategy can compare it as an ArtifactInfo.
					infos[i++] = new ResolvedResource(null, rev);
				}

				// sorted oldest first; collect newest first
				List<ArtifactInfo> values = strategy.sort(infos);
				revs = new ArrayList<String>();
				// Starting the iterator at the end and walking backwards turns the oldest-first
				// order into newest-first.
				ListIterator<?> iter = values.listIterator(values.size());
				while (iter.hasPrevious()) {
					ResolvedResource rres = (ResolvedResource) iter.previous();
					revs.add(rres.getRevision());
				}
			}
			return revs.toArray(new String[revs.size()]);
		} finally {
			if (manager != null) {
				manager.done();
			}
		}
	}

	/**
	 * Same recursion as addOrgs, asking each leaf resolver for the revisions of the given
	 * organisation and module.
	 */
	protected void addVersions(List<String> revs, DependencyResolver dependencyResolver,
			String org, String module) {
		if (dependencyResolver instanceof ChainResolver) {
			List<?> resolvers = ((ChainResolver) dependencyResolver).getResolvers();
			for (Object dResolver : resolvers) {
				if (dResolver instanceof DependencyResolver) {
					addVersions(revs, (DependencyResolver) dResolver, org, module);
				}
			}
		} else {
			RevisionEntry[] entries = dependencyResolver.listRevisions(new ModuleEntry(
					new OrganisationEntry(dependencyResolver, org), module));
			if (entries != null) {
				for (int i = 0; i < entries.length; i++) {
					if (entries[i] != null) {
						revs.add(entries[i].getRevision());
					}
				}
			}
		}

	}

	/**
	 * Handed to the Retriever on each non-report-only resolve.
	 */
	public Boolean getIncludeRootProject() {
		return includeRootProject;
	}

	public void setIncludeRootProject(Boolean includeRootProject) {
		this.includeRootProject = includeRootProject;
	}

	public String getConflictManager() {
		return conflictManager;
	}

	public void setConflictManager(String conflictManager) {
		this.conflictManager = conflictManager;
	}

	public void setMonitor(Monitor monitor) {
		this.monitor = monitor;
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

	public boolean isWarnReportFailures() {
		return warnReportFailures;
	}

	public void setWarnReportFailures(boolean warnReportFailures) {
		this.warnReportFailures = warnReportFailures;
	}

	public String getSharedRepoPath() {
		return sharedRepoPath;
	}

	public void setSharedRepoPath(String sharedRepoPath) {
		this.sharedRepoPath = sharedRepoPath;
	}

	/**
	 * The map placed into the ZeroContext under "modules" for the length of each resolve.
	 */
	public Map<String, List<ErrorReport>> getModuleErrors() {
		return moduleErrors;
	}

	public void setModuleErrors(Map<String, List<ErrorReport>> moduleErrors) {
		this.moduleErrors = moduleErrors;
	}

}
