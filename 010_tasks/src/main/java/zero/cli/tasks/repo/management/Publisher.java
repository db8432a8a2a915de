/*
 * Publishes the module described by an Ivy file from an export directory into a repository through
 * a named Ivy resolver, then can expand the published zip into an expanded directory. publish()
 * checks the repository, zero home, export directory and Ivy file, builds an Ivy instance through
 * a Manager, and reads organisation, module, revision and publication type from the Ivy document.
 * With overwrite set, it first deletes an earlier expansion of a zip module, then publishes,
 * reports missing artifacts and expands. Setters or init must supply the inputs before publish(),
 * and the Manager is released on every exit path.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.DefaultArtifact;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.publish.PublishOptions;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.util.Message;
import org.w3c.dom.Document;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.MissingArtifactException;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

public class Publisher {


	/**
	 * Required by publish(); it supplies the zero home, the default expanded directory and the
	 * application directory used during expansion.
	 */
	private Repository          repository;
	private File                exportDir;
	/**
	 * When set, it becomes the manager's local repository, and the expanded directory then moves
	 * under it.
	 */
	private File                localRepo;
	private File                ivyFile;
	private String              sharedRepoPath;
	private String              resolverName;
	/**
	 * If still null when publish() runs, it is set to the module name from the Ivy file and keeps
	 * that value for later calls; getProjectName() also returns it.
	 */
	private String              appName;
	/**
	 * Passed to Ivy's publish options, enables deletion of an earlier expansion before publishing,
	 * and decides which message an IOException produces.
	 */
	private boolean             overwrite       = false;
	private boolean             update          = false;
	private boolean             haltOnMissing   = false;
	private boolean             warnOnMissing   = true;
	private boolean             expandModule    = true;
	private File                resolver;

	private static final String CLASSNAME      = Publisher.class.getName();
	private static final Logger log            = Logger.getLogger(CLASSNAME);
	/**
	 * Ivy pattern tokens filled per artifact; artifact "app", revision "1.0" and ext "zip" give
	 * "app-1.0.zip".
	 */
	private static final String ARTIFACTS_PATTERN  = "[artifact]-[revision].[ext]";

	/**
	 * default constructor
	 */
	public Publisher() {
	}

	/**
	 * constructor
	 */
	public Publisher(Repository repository, File exportDir, File localRepositoryDir, String appName) {
		init(repository, exportDir, localRepositoryDir, appName);
	}

	/**
	 * initialization
	 */
	public void init(Repository repository, File exportDir, File localRepositoryDir, String appName) {

		// Only stores the values; nulls are not detected until publish() runs.
		setRepository(repository);
		setExportDir(exportDir);
		setAppName(appName);
		setLocalRepositoryDir(localRepositoryDir);
	}

	/**
	 * Publish the artifacts
	 */
	public void publish() throws CliException {
		// Uses the ivyFile and resolverName fields, which are set only through their setters.
		publish(ivyFile, resolverName);
	}


	/**
	 * Publish the artifacts
	 */
	public void publish(File ivyFile, String resolverName) throws CliException {

		final String sourceMethod = "publish";
		
		// Created before the try so the finally block can release it whatever path publish takes.
		Manager manager = new Manager();
		try {
			// use the configured local repository, if any
			File publishCache = getLocalRepositoryDir();
			// Without a configured directory the manager keeps its own local repository setting.
			if (publishCache != null)
				manager.setLocalRepo(getLocalRepositoryDir());

			// Checked first, because every later step dereferences the repository.
			if (repository == null) {
				String msg = Messages.getString("Zero.repositoryNotFound");
				LogHelper.log(log, Level.SEVERE, CLASSNAME, sourceMethod, msg);
				throw new CliException(msg);
			}

			File zeroHome = repository.getZerohome();
			log.log(Level.FINE, Messages.getString("Zero.zeroHome", zeroHome));
			log.log(Level.FINE, Messages.getString("Zero.exportDir", exportDir));
			if (zeroHome == null) {
				throw new CliException(Messages.getString("Zero.requiredParameter", "zerohome"));
			}

			if (exportDir == null) {
				throw new CliException(Messages.getString("Zero.exportDirRequired"));
			}

			// getCanonicalPath can throw IOException, which the IOException handler below turns
			// into a CliException.
			if (!exportDir.exists()) {
				throw new CliException(Messages.getString("Zero.exportDirDoesNotExist", exportDir.getCanonicalPath()));
			}

			// Given to the manager before it builds the Ivy instance.
			manager.setSharedRepoPath(sharedRepoPath);
			Ivy ivy = manager.initializeIvy(repository);

			if (!ivyFile.exists()) {
				throw new CliException(Messages.getString("Zero.ivyFileDoesNotExist", ivyFile.getAbsolutePath()));
			}

			URL ivySchema = null;
			try {
				// Failure to find the schema is not fatal; a null schema is passed on and, as the
				// log says, the Ivy file is then not validated.
				ivySchema = IvyUtils.getIvySchema(zeroHome);
			} catch (Exception ex) {
				LogHelper.log(log, Level.FINE, CLASSNAME, sourceMethod, "The ivy.xsd file could not be located, the ivy file will not be validated");
			}

			Document doc = IvyUtils.getDocument(ivyFile, ivySchema);

			String revision = IvyUtils.getRevision(doc);
			String module = IvyUtils.getModuleName(doc);
			// Filled only when unset, so an explicit application name wins over the module name.
			if (appName == null)
				appName = module;


			String organization = IvyUtils.getOrganization(doc);

			ivy.setVariable("organisation", organization);
			String publicationType = null;
			Publication[] publications = IvyUtils.getPublications(doc);
			// publicationType stays null when there are zero or several publications, which skips
			// the overwrite cleanup and makes expandModule do nothing.
			if (publications.length == 1)
				publicationType = publications[0].type; // make the assumption that only 1 publication exists

			ModuleRevisionId mrid = ModuleRevisionId.newInstance(organization, module, revision);
			
			// With a manager local repository, e.g. /repo, the expanded directory becomes the
			// canonical /repo/expanded instead of the repository's own.
			File expandedDir = repository.getExpandedDirectory();
			File repoDir = manager.getLocalRepo();
			if (repoDir != null)
				expandedDir = ToolsUtils.createFile(manager.getLocalRepo(), "expanded").getCanonicalFile();
			
			// E.g. export dir /tmp/export gives /tmp/export/[artifact]-[revision].[ext], so
			// artifacts are looked up only in the export directory.
			String artifactspattern = exportDir.getCanonicalPath() + File.separator + ARTIFACTS_PATTERN;

			// Always null, so the branch below always derives the publish revision from the Ivy
			// file.
			final String pubRevision = null;
			// With a null date string getPubDate returns the default, so the publish date is the
			// current time.
			Date pubdate = getPubDate(null, new Date());

			String pubRevision2 = pubRevision;
			if (pubRevision2 == null) {
				// A "working@..." revision is replaced by the publish date formatted with
				// Ivy.DATE_FORMAT; any other revision such as "1.0.0" is published unchanged.
				if (revision.startsWith("working@")) {
					pubRevision2 = Ivy.DATE_FORMAT.format(pubdate);
				} else {
					pubRevision2 = revision;
				}
			}

			if (isOverwrite() && publicationType != null) {
				if (publicationType.equals("jar")) {
					// forced expanding jar files
					expandModule(publicationType, mrid, pubdate, manager, ivy, expandedDir);
				} else if (publicationType.equals("zip")) {
					// already expanded?
					Dependency dep = new Dependency(organization, module, revision);
					// Location of an earlier expansion of this organisation, module and revision.
					File depExpandedDir = ToolsUtils.getDependencyExpandedDir(dep, expandedDir);									
					if (depExpandedDir.exists()) {
						// expanded directory exists, delete directory before reexpanding into directory
						if (!ToolsUtils.deleteDir(depExpandedDir)) {
							// directory could not be deleted, directory contents are currently locked
							String msg = "Module is locked, can not force publish";
							LogHelper.log(log, Level.SEVERE, CLASSNAME, sourceMethod, msg);
							expandModule(publicationType, mrid, pubdate, manager, ivy, expandedDir);
							throw new CliException(msg);
						}
					}					
				}
			}

			// The status is fixed, and the null conf makes splitConfs return null, so no
			// configuration restriction is passed to Ivy.
			String status = "release";
			// The source Ivy pattern is the Ivy file's own path, with no tokens.
			String srcivypattern = ivyFile.getCanonicalPath();
			String conf   = null; // scope to publish

			IvySettings settings = ivy.getSettings();

			final String resolverName2 = resolverName;
			
			PublishOptions publishOptions = new PublishOptions()
			.setStatus(status)
			.setPubdate(pubdate)
			.setPubrevision(pubRevision2)
			.setSrcIvyPattern(srcivypattern)
			.setUpdate(isUpdate())
			.setValidate(settings.doValidate())
			.setOverwrite(isOverwrite())
			.setConfs(splitConfs(conf));
			
			
			// Ivy returns the artifacts it could not find through the pattern; the resolver name
			// picks the destination repository.
			final Collection missing = ivy.publish(mrid, Collections.singleton(artifactspattern), resolverName2, publishOptions);
			// Warnings are logged before the halt check, so with both flags every missing artifact
			// is reported before the exception.
			if (isWarnOnMissing()) {
				for (Iterator iter = missing.iterator(); iter.hasNext();) {
					Artifact artifact = (Artifact) iter.next();
					log.log(Level.WARNING, Messages.getString("Publisher.missingArtifact", artifact));
				}
			}
			// Halting here also skips expansion, so expandModule runs only after a publish with
			// nothing missing or halting disabled.
			if (isHaltOnMissing() && !missing.isEmpty()) {
				throw new MissingArtifactException(missing);
			}

			if (isExpandModule()) {
				expandModule(publicationType, mrid, pubdate, manager, ivy, expandedDir);
			}

		} catch (IOException ex) {
			// With overwrite the original exception is wrapped; without it, a fixed message about
			// publishing without overwrite replaces the cause.
			if (overwrite) {
				LogHelper.log(log, Level.SEVERE, CLASSNAME, sourceMethod, ex.getMessage(), ex);
				throw new CliException(ex);
			} 
			String msg = Messages.getString("Publish.failedPublishWithoutOverwrite");
			LogHelper.log(log, Level.SEVERE, CLASSNAME, sourceMethod, msg);
			throw new CliException(msg);
		} catch (Exception ex) {
			// Any other exception, including the CliExceptions thrown above, is logged and wrapped
			// in a new CliException.
			LogHelper.log(log, Level.SEVERE, CLASSNAME, sourceMethod, ex.getMessage(), ex);
			throw new CliException(ex);
		} finally {
			// Runs on success and on every exception path.
			if (manager != null)
				manager.done();
		}
	}

	/**
	 * Returns the substituted value, or the property looked up by name if the value is null.
	 */
	protected String getProperty(String value, Ivy ivy, String name) {
		// A given value wins after Ivy variable substitution; only a null value falls back to the
		// lookup by name.
		if (value == null) {
			return getProperty(ivy, name);
		} else {
			value = ivy.substitute(value);
			Message.debug(Messages.getString("Publisher.propertyValue", name, value));
			return value;
		}
	}

	/**
	 * Looks up an Ivy variable, falling back to the project name.
	 */
	protected String getProperty(Ivy ivy, String name) {
		// Lookup order: the Ivy variable, then the substituted project name; the fallback does not
		// depend on name, so any unknown property yields the application name.
		String val = ivy.getVariable(name);
		if (val == null) {
			val = ivy.substitute(getProjectName());
			if (val != null) {
				Message.debug(Messages.getString("Publisher.propertyValue", name, val));
			} else {
				Message.debug(Messages.getString("Publisher.propertyNotFound", name));
			}
		} else {
			val = ivy.substitute(val);
			Message.debug(Messages.getString("Publisher.ivyPropertyValue", name, val));
		}
		return val;
	}

	protected String getProjectName() {
		return appName;
	}

	/**
	 * Fourteen digits: four for year, then two each for month, day, hour, minute and second.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Parses the publication date; "now" gives the current time, null gives the default.
	 */
	protected Date getPubDate(String date, Date def) throws CliException {
		// "now" in any letter case gives the current time; any other string that fails to parse
		// raises a CliException naming the bad value.
		if (date != null) {
			if ("now".equalsIgnoreCase(date)) {
				return new Date();
			} else {
				try {
					return DATE_FORMAT.parse(date);
				} catch (Exception ex) {
					throw new CliException(Messages.getString("Publisher.dateBadFormat", date));
				}
			}
		} else {
			return def;
		}
	}

	/**
	 * @return Returns the name.
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName
	 *          The name to set.
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public File getExportDir() {
		return exportDir;
	}

	/**
	 * @param exportDir
	 */
	public void setExportDir(File exportDir) {
		this.exportDir = exportDir;
	}

	public File getLocalRepositoryDir() {
		return localRepo;
	}

	/**
	 * @param localRepositoryDir
	 */
	public void setLocalRepositoryDir(File localRepositoryDir) {
		this.localRepo = localRepositoryDir;
	}

	public Repository getRepository() {
		return repository;
	}

	/**
	 * @param repository
	 */
	public void setRepository(Repository repository) {
		this.repository = repository;
	}
	
	public File getIvyFile() {
		return ivyFile;
	}

	/**
	 * @param ivyFile
	 */
	public void setIvyFile(File ivyFile) {
		this.ivyFile = ivyFile;
	}
	
	public String getResolverName() {
		return resolverName;
	}

	/**
	 * @param resolverName
	 */
	public void setResolverName(String resolverName) {
		this.resolverName = resolverName;
	}

	public File getResolver() {
		return resolver;
	}

	/**
	 * @param resolver
	 */
	public void setResolver(File resolver) {
		this.resolver = resolver;
	}

	/**
	 * Gets the haltonmissing attribute for this publisher.
	 * 
	 * @return The haltonmissing value
	 */
	public boolean isHaltOnMissing() {
		return haltOnMissing;
	}

	/**
	 * Sets the haltonmissing attribute for this publisher.
	 * 
	 * @param haltOnMissing
	 *          The new haltonmissing value
	 */
	public void setHaltOnMissing(boolean haltOnMissing) {
		this.haltOnMissing = haltOnMissing;
	}

	/**
	 * @return Returns the warnOnMissing.
	 */
	public boolean isWarnOnMissing() {
		return warnOnMissing;
	}

	/**
	 * @param warnOnMissing
	 *          The warnOnMissing to set.
	 */
	public void setWarnOnMissing(boolean warnOnMissing) {
		this.warnOnMissing = warnOnMissing;
	}

	/**
	 * Splits a comma separated list of confs, or returns null if none are given.
	 */
	private String[] splitConfs(String conf) {
		// Null or empty gives null; "default, test" gives ["default", "test"] with whitespace
		// trimmed.
		if (conf == null || "".equals(conf)) {
			return null;
		} else {
			String[] confs = conf.split(",");
			for (int i = 0; i < confs.length; i++) {
				confs[i] = confs[i].trim();
			}
			return confs;
		}
	}

	/**
	 * Gets the forcepublish attribute for this publisher.
	 * 
	 * @return The overwrite value
	 */
	public boolean isOverwrite() {
		return overwrite;
	}

	/**
	 * Sets the forcepublish attribute for this publisher.
	 * 
	 * @param overwrite
	 *          The new overwrite value
	 */
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * Gets the update attribute for this publisher.
	 * 
	 * @return The update value
	 */
	public boolean isUpdate() {
		return update;
	}	

	/**
	 * Sets the update attribute for this publisher.
	 * 
	 * @param update
	 *  
	 */
	public void setUpdate(boolean update) {
		this.update = update;
	}

	/**
	 * Expand the module.
	 * 
	 * @param publicationType
	 * @param mrid
	 * @param pubdate
	 * @param manager
	 * @param ivy
	 * @param expandedDir
	 * @throws CliException 
	 */
	protected void expandModule(String publicationType, ModuleRevisionId mrid, Date pubdate, Manager manager, Ivy ivy, File expandedDir) 
	throws CliException {
		// A null type does nothing; only "zip" is expanded, and the "jar" case has no body.
		if (publicationType != null) {
			
			if (publicationType.equals("zip")) {
				try {
					// The artifact is named after the module, with both type and extension "zip",
					// and the publish date from publish().
					Artifact artifact = new DefaultArtifact(mrid, pubdate, mrid.getName(), publicationType, "zip");
					// Null means the manager could not find the artifact in the repository; that
					// case only logs a warning.
					final File artifactPath = manager.getArtifactPath(artifact, ivy, repository);
					if (artifactPath != null) {
						LogHelper.log(log, Level.FINE, CLASSNAME, "expandArtifact", "expand artifact {0}", new Object[] {artifactPath.getAbsolutePath()});
						ToolsContext context = new ToolsContext();
						context.setArtifact(artifactPath);
						context.setOrganization(mrid.getOrganisation());
						context.setModuleName(mrid.getName());
						context.setRevision(mrid.getRevision());
						context.setExpandDir(expandedDir);
						context.setRepository(repository);
						// Resolved output goes under the repository's application directory, and
						// forced expansion is requested so existing content is replaced.
						context.setResolvedDir(new File(repository.getAppdir(), "resolved"));
						context.setForceExpand(Boolean.TRUE);
						ZeroArtifactCallable callable = new ZeroArtifactCallable();
						callable.invoke(context);
					} else {
						LogHelper.log(log, Level.WARNING, CLASSNAME, "expandArtfact", "could not expand artifact, artifact could not be found in repository");
					}
				} catch (CliException ex) {
					// Logged and rethrown unchanged; when called from publish, the generic handler
					// there wraps it again.
					LogHelper.log(log, Level.SEVERE, CLASSNAME, "expandArtifact", ex.getMessage(), ex);
					throw ex;
				}
			} else if (publicationType.equals("jar")) {
			}
		}
	}

	public boolean isExpandModule() {
		return expandModule;
	}

	/**
	 * @param expandModule
	 */
	public void setExpandModule(boolean expandModule) {
		this.expandModule = expandModule;
	}

	/**
	 * @return Path to shared repository
	 */
	public String getSharedRepoPath() {
		return sharedRepoPath;
	}

	/**
	 * @param sharedRepoPath
	 */
	public void setSharedRepoPath(String sharedRepoPath) {
		this.sharedRepoPath = sharedRepoPath;
	}
}
