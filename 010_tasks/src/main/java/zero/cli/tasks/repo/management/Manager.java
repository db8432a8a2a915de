/*
 * Sets up Apache Ivy for the command-line tools on top of BaseManager, using the inherited ivy
 * instance and conflictManager name. setModuleGroupDir chooses the resolver file for a module
 * group and publishes its path as an Ivy variable. setConflictManager registers the two conflict
 * managers and picks the default. getConfigHome and getConfigFile locate the configuration
 * directory and ivyconf.xml. getArtifactPath maps an artifact to a path under the local
 * repository, falling back to the Ivy cache layout.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.conflict.ConflictManager;

import zero.cli.tasks.Bootstrap;
import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.commands.ResolverInfo;
import zero.cli.tasks.commands.mg.Create;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Manager extends BaseManager {

	private static final String CLASS_NAME = Manager.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(Manager.CLASS_NAME);

	/**
	 * Name of the Ivy variable that setModuleGroupDir sets to the chosen resolver file's canonical
	 * path.
	 */
	private static final String ZERO_REMOTE_RESOLVER = "zero.remote.resolver";

	private static final String LOCAL_ONLY_RESOLVER = "localonly.xml";

	public static final String RESOLVER_HOSTS = "zero.context.resolver.hosts";
	public static final String LIST_IBIBLIO = "zero.context.list.ibiblio";

	public static final String MODULE_GROUP = "module.group";

	public Manager(String conflictManager) throws CliException {
		super(conflictManager);
	}

	public Manager() throws CliException {
	}

	@Override
	protected void setModuleGroupDir(String moduleGroup, Repository repository)
			throws CliException {

		String sourceMethod = "setModuleGroupDir";
		try {
			// A missing repository is logged as SEVERE and rejected before any path is built from
			// it.
			if (repository == null) {
				String msg = Messages.getString("Zero.repositoryNotFound");
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
				throw new CliException(msg);
			}

			File moduleGroupDir = repository.getModuleGroupDir();
			File remoteResolver = new File(moduleGroupDir, "site.xml");
			File zeroHome = repository.getZerohome();

			// When site.xml is absent, the group's bootstrap hosts are used to set up the
			// repository; remoteResolver still points at the site.xml path afterwards.
			if (!remoteResolver.exists()) {
				try {
					List<String> hosts = Bootstrap.getModuleGroupHost(zeroHome,
							moduleGroup);

					if (hosts != null && hosts.size() > 0) {

						List<ResolverInfo> resolvers = Create
								.getResolvers(hosts);
						Create create = new Create();
						create.setRepository(repository);
						create.setupRepo(moduleGroup, resolvers,
								repository.getValidateBootstrap());
					} else {
						// With no hosts the group cannot be set up remotely, so the local-only
						// fallback below is tried.
						remoteResolver = null;
					}
				} catch (CliException ex) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
							ex.getMessage(), ex);
					// A failed setup is logged only at FINE and is treated like having no hosts,
					// so it falls through to the local-only check.
					remoteResolver = null;
				}
			}

			if (remoteResolver == null) {
				File privateRepo = repository.getPrivateRepository();
				// The local-only resolver file is used only when a private repository or the
				// module group directory already exists and config/ivy/resolver/localonly.xml is
				// present under the config home.
				if (privateRepo.exists() || moduleGroupDir.exists()) {
					File localOnly = ToolsUtils.createFile(
							Manager.getConfigHome(zeroHome), "ivy",
							"resolver", LOCAL_ONLY_RESOLVER);
					if (localOnly.exists()) {
						remoteResolver = localOnly;
					}
				}
			}

			// Reached when neither site.xml nor the local-only resolver applies, and it ends with
			// a CliException naming the module group.
			if (remoteResolver == null) {
				String msg = Messages.getString(
						"Zero.moduleGroupNotConfigured", moduleGroup);
				LogHelper.log(log, Level.SEVERE,
						CLASS_NAME, sourceMethod, msg);
				throw new CliException(msg);
			}

			ivy.setVariable(ZERO_REMOTE_RESOLVER,
					remoteResolver.getCanonicalPath());

		} catch (IOException ex) {
			throw new CliException(ex);
		}
	}

	@Override
	protected void setConflictManager(IvySettings settings) throws CliException {

		settings.addConflictManager("zero-conflict-manager",
				new ZeroConflictManager());
		settings.addConflictManager("zero-non-strict-conflict-manager",
				new ZeroNonStrictConflictManager());

		// A null name selects the strict "zero-conflict-manager"; both managers are registered
		// first, so either name can be found.
		if (conflictManager == null) {
			conflictManager = "zero-conflict-manager";
		}

		ConflictManager cm = settings.getConflictManager(conflictManager);
		// An unknown name is rejected here rather than leaving Ivy's previous default in place.
		if (cm == null) {
			throw new CliException(Messages.getString(
					"Manager.couldNotFindConflictManager", conflictManager));
		}
		settings.setDefaultConflictManager(cm);
	}

	@Override
	protected File getConfigurationHome(File zerohome, String moduleGroup)
			throws CliException {
		return Manager.getConfigHome(zerohome);
	}

	@Override
	protected File getDefaultConfigFile(File zeroHome) throws CliException {
		return Manager.getConfigFile(zeroHome);
	}

	@Override
	protected void setWorkspaceSettings() throws CliException {
		// For example, organization "acme", module "util" and revision "1.0" give the pattern
		// "acme/util/1.0/ivy.xml".
		ivy.setVariable("ivy.local.default.workspace.ivy.pattern",
				"[organization]/[module]/[revision]/ivy.xml");
		ivy.setVariable("ivy.workspace.root", "workspace.root");
	}

	public static File getConfigFile(File zeroHome) throws CliException {

		// The config home copy of ivy/ivyconf.xml wins; zeroHome/config/ivy/ivyconf.xml is the
		// fallback, and when config home is zeroHome/config both are the same file.
		File conffile = ToolsUtils.createFile(Manager.getConfigHome(zeroHome), "ivy",
				"ivyconf.xml");
		if (!conffile.exists()) {
			conffile = null;
		}

		if (conffile == null) {
			conffile = ToolsUtils.createFile(zeroHome, "config", "ivy",
					"ivyconf.xml");
		}

		// The chosen file must exist and must not be a directory, otherwise a CliException names
		// it.
		if (!conffile.exists()) {
			throw new CliException(Messages.getString("Zero.couldNotFindFile",
					conffile));
		}

		if (conffile.isDirectory()) {
			throw new CliException(Messages.getString("Zero.fileNotAFile",
					conffile));
		}

		return conffile;
	}

	public static File getConfigHome(File zerohome) throws CliException {

		File result = null;
		String zero_cli_impl = null;

		if (zero_cli_impl == null) {
			// The global context entry is read as a directory path, and its "config" subdirectory
			// is used only if it exists.
			zero_cli_impl = (String) GlobalContext
					.zget("/config/dependencies/zero.cli.tasks");
		}

		if (zero_cli_impl != null) {
			result = ToolsUtils.createFile(new File(zero_cli_impl), "config");
			if (!result.exists()) {
				result = null;
			}
		}

		if (result == null) {
			// The fallback zerohome/config is returned without checking that it exists.
			result = ToolsUtils.createFile(zerohome, "config");
		}

		return result;
	}

	public static Map<String, String> getResolverHosts() {
		Map<String, String> result = null;

		// Returns null when the key is absent or its value is not a Map; the entries are cast to
		// strings without being checked.
		Object _val = ZeroContext.getContext().get(RESOLVER_HOSTS);
		if (_val != null) {
			if (_val instanceof java.util.Map) {
				result = (Map<String, String>) _val;
			}
		}

		return result;
	}

	protected File getArtifactPath(Artifact artifact, Ivy ivy,
			Repository repository) throws CliException {

		File artifactPath = null;
		ModuleRevisionId mrid = artifact.getModuleRevisionId();
		// An artifact without a module revision id yields null.
		if (mrid != null) {
			String org = mrid.getOrganisation();
			String module = mrid.getName();
			String revision = mrid.getRevision();

			Dependency dep = new Dependency(org, module, revision);

			File localRepo = repository.getLocalRepository();
			// The local repository layout is tried first, and the Ivy cache is consulted only when
			// that path is missing.
			artifactPath = ToolsUtils.getArtifactPath(localRepo, dep);
			if (artifactPath == null || !artifactPath.exists()) {
				artifactPath = getArchiveFileInCache(artifact);

				try {
					if (artifactPath != null) {
						String path = artifactPath.getCanonicalPath();
						String cache = getRepositoryCacheDir()
								.getCanonicalPath();

						if (cache != null) {
							// A cached file is mapped to the same relative path under the local
							// repository; for example, cache "/c" and "/c/acme/util/1.0/util.zip"
							// give localRepo plus "/acme/util/1.0/util.zip". The result is not
							// checked to exist.
							if (path.startsWith(cache)) {
								String zip = path.substring(cache.length());
								artifactPath = new File(localRepo, zip);
							}
						}
					}
				} catch (Exception ex) {
					// Any failure while resolving the paths, including canonicalisation, is
					// rethrown wrapped in CliException.
					throw new CliException(ex);
				}
			}
		}

		return artifactPath;
	}
}
