/*
 * Resolves a list of module coordinates with Ivy and copies the artifacts that remote resolvers
 * delivered into the local repository, together with their Ivy files and md5/sha1 checksum files.
 * The public resolveDependencies checks the repository, builds a Manager and its Ivy, pushes a
 * ZeroContext holding the resolver host map and moduleErrors, and takes a write lock on the module
 * group directory before calling the protected overload. That overload wraps the coordinates in a
 * synthetic module descriptor, runs ivy.resolve and hands the report to processReport, which
 * records the artifacts of each healthy node in remoteModules or localModules. getFiles then reads
 * those lists, and reportError turns an erroneous report into an exception. The two lists are
 * never cleared, so they accumulate across calls on one instance.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.IvyPatternHelper;
import org.apache.ivy.core.event.EventManager;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.DefaultArtifact;
import org.apache.ivy.core.module.descriptor.DefaultDependencyDescriptor;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.MDArtifact;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.plugins.resolver.ChainResolver;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.util.ChecksumHelper;
import org.apache.ivy.util.filter.Filter;

import zero.cli.tasks.CliException;
import zero.cli.tasks.DefaultMonitor;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Monitor;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.commands.mg.Info;
import zero.cli.tasks.concurrent.InvalidLockException;
import zero.cli.tasks.concurrent.Lock;
import zero.cli.tasks.concurrent.ReadWriteLock;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * Resolves the specified dependencies and copies them into the local repository.
 * 
 */
public class GetModules {
  private static final String CLASS_NAME = GetModules.class.getCanonicalName();
  private static final Logger log = Logger.getLogger(CLASS_NAME);
  private String conflictManager;
  private List<Dependency> remoteModules = null;
  private List<Dependency> localModules = null;
  /**
   * Resolver name handed to Manager.setResolverName on each resolve. A null value skips that call.
   */
  private String resolver = "localThenRemote";
  private Monitor monitor = null;
  /**
   * Set by interrupt and checked before ivy.resolve. Nothing resets it, so once it is set, every
   * later resolve on this instance returns a null report.
   */
  private boolean canceled = false;
  /**
   * When true, Ivy is told not to download, and neither artifacts nor Ivy files are copied into
   * the repository. Modules are still recorded.
   */
  private boolean reportOnly = false;
  private Repository repository;
  /**
   * Put into the ZeroContext under "modules" for the duration of a resolve. It stays null unless
   * setModuleErrors supplies a map.
   */
  private Map<String, List<ErrorReport>> moduleErrors = null;
  private boolean warnReportFailures = true;
  /**
   * Wait passed to ReadWriteLock.writeLock for the module group lock: 180000 ms, or three minutes.
   */
  private static long TIMEOUT = 180000L;

  /**
   * Creates a new instance of the GetModules class
   * 
   * @param repository
   *            the {@link Repository} object
   */
  public GetModules(Repository repository) {
    this.repository = repository;

    // A fresh instance always has a monitor, so the transfer listener registered during resolve
    // has a value unless setMonitor(null) is called.
    setMonitor(new DefaultMonitor());
    remoteModules = new ArrayList<Dependency>();
    localModules = new ArrayList<Dependency>();
  }

  /**
   * Turns each Dependency into its string form and resolves them all in one Ivy run. The files
   * come back in getModules order, not in input order.
   */
  public List<File> getDependencies(List<Dependency> dependencies) throws CliException, ResolveException, TimeOutException {
    List<String> artifacts = new ArrayList<String>();

    for (Dependency dep : dependencies) {
      artifacts.add(dep.toString());
    }

    return resolveDependencies(artifacts);
  }

  /**
   * @param artifact
   * @return
   * @throws CliException
   * @throws ResolveException
   * @throws TimeOutException
   */
  public List<File> resolveDependencies(String artifact)
      throws CliException, ResolveException, TimeOutException {
    List<String> artifacts = new ArrayList<String>();

    artifacts.add(artifact);
    return resolveDependencies(artifacts);
  }

  /**
   * @param artifacts
   * @return
   * @throws CliException
   * @throws ResolveException
   * @throws TimeOutException
   */
  public List<File> resolveDependencies(List<String> artifacts)
      throws CliException, ResolveException, TimeOutException {
    String sourceMethod = "resolveDependencies";

    // Both checks come before any Ivy or network setup, so a missing repository or zerohome fails
    // without touching the module group or its lock.
    if (repository == null) {
      // there must be a repository specifying zerohome
      String msg = Messages.getString("Zero.repositoryNotFound");
      LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
      throw new CliException();
    }

    if (repository.getZerohome() == null) {
        // there must be repository specifying zerohome
        String msg = Messages.getString("Zero.requiredParameter", "zerohome");
        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
        throw new CliException();
    }

    List<File> files = new ArrayList<File>();

    // The URL handler and the remote connection are configured from the repository before the
    // Manager builds Ivy.
    ZeroURLHandler.initializeHandler(repository);
    repository.configureRemoteConnection();

    Ivy ivy = null;

    // The default is written back into the field, so getConflictManager returns it after the first
    // resolve.
    if (conflictManager == null) {
      conflictManager = "zero-non-strict-conflict-manager";
    }

    Manager manager = null;

    // The outer try makes manager.done() run whenever construction succeeded, even if Ivy
    // initialization or resolution throws.
    try {
        manager = new Manager(conflictManager);

        if (monitor != null) {
            manager.setMonitor(monitor);
        }

        if (resolver != null) {
            manager.setResolverName(resolver);

            if (log.isLoggable(Level.FINE)) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("Zero.resolver", getResolver()));
            }
        }

        ivy = manager.initializeIvy(repository);

        ResolveReport report = null;
        Lock lock = null;

        try {
            // Every push is matched by the popContext in the finally below, so the context stack
            // stays balanced when resolution throws.
            ZeroContext.pushNewContext();

            try {
                // The host map is optional. Any failure to build it is logged at FINER only, and
                // resolution continues without it.
                Map<String, String> hostMap = Info.getResolverWithHostMap(repository, repository.getModuleGroup());

                ZeroContext.getContext().set("zero.context.resolver.hosts", hostMap);
            } catch (Exception ex) {
                if (log.isLoggable(Level.FINER)) {
                    LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "could not obtain the resolver to host map", ex);
                }
            }

            ZeroContext.getContext().set("modules", moduleErrors);

            // Only InvalidLockException is caught. Resolution then proceeds with lock still null,
            // so the finally has nothing to unlock.
            try {
                lock = ReadWriteLock.writeLock(repository.getModuleGroupDir(), TIMEOUT);
            } catch (InvalidLockException ex) {
                if (log.isLoggable(Level.FINER)) {
                    LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Could not create lock file", ex);
                }
            }

            // The report is null when the resolve was canceled; the null checks below depend on
            // that.
            report = resolveDependencies(manager, artifacts);

            if ((report != null) && log.isLoggable(Level.FINE)) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("Resolver.resolveTime", report.getDownloadTime()));
            }

            // Files are gathered before the error check. Because reportError always throws, a
            // report with errors discards this list.
            files = getFiles();

            // reportError ends in either a ResolveException or a CliException, so this method
            // returns files only when the report has no error.
            if ((report != null) && report.hasError()) {
                reportError(ivy, report);
            }
        } finally {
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

  public List<Dependency> getRemoteModules() {
    return remoteModules;
  }

  public List<Dependency> getLocalModules() {
    return localModules;
  }

  /**
   * Remote modules come first, then each local module that Dependency.equals does not match to one
   * already listed. With remote [A] and local [A, B], the result is [A, B].
   */
  public List<Dependency> getModules() {
    List<Dependency> modules = new ArrayList<Dependency>();

    modules.addAll(remoteModules);

    for (Dependency dep : localModules) {
      if (!modules.contains(dep)) {
        modules.add(dep);
      }
    }

    return modules;
  }

  /**
   * @param manager
   * @param artifacts
   * @throws CliException
   */
  protected synchronized ResolveReport resolveDependencies(Manager manager, List<String> artifacts) throws CliException {
    String sourceMethod = "resolveDependencies";
    ResolveReport report = null;

    try {
      // The "*" configuration asks for every configuration of the synthetic descriptor built
      // below.
      String[] confs = {"*"};
      ModuleDescriptor desc = getDescriptorForGet(artifacts);

      Ivy ivy = manager.getIvy();
      EventManager eventManager = ivy.getEventManager();

      // The monitor is added as a transfer listener on every call, before the cancel check, so it
      // also receives this Ivy's transfer events.
      eventManager.addTransferListener(monitor);

      // only go ahead and perform the resolve if we haven't been canceled
      if (!canceled) {
          // Set the control attributes in a common place
          boolean validate = false;
          boolean outputReport = false;
          boolean useCacheOnly = false;
          Filter artifactFilter = null;
          boolean transitive = true;
          boolean useOrigin = true;
          String revision = null;
          // reportOnly turns downloading off. Resolution then fills the report without fetching
          // artifacts.
          boolean download = !isReportOnly();

          // Besides building the options, this call changes the cache patterns and the useOrigin
          // default on the Ivy settings themselves.
          ResolveOptions resolveOptions = getResolveOptions(ivy, confs, revision,
                  validate, useCacheOnly, transitive, useOrigin,
                  download, outputReport, artifactFilter);

          StringBuilder msg = new StringBuilder();

          // Joins the coordinates with ", " for the FINE message only. The inputs "x" and "y" give
          // "x, y".
          for (Iterator<String> iter = artifacts.iterator(); iter.hasNext();) {
              msg.append(iter.next());

              if (iter.hasNext()) {
                  msg.append(", ");
              }
          }

          if (log.isLoggable(Level.FINE)) {
              LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("Zero.resolving", msg.toString()));
          }

          try {
              // ParseException from this call is handled by the outer catch. IOException is logged
              // as SEVERE and wrapped in a CliException.
              report = ivy.resolve(desc, resolveOptions);
          } catch (IOException ex) {
              LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("resolveIOError", ""), ex);
              throw new CliException(ex);
          }

          processReport(report, manager);
      }

      return report;
    } catch (ParseException ex) {
        String msg = Messages.getString("errorParsingIvy");

        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
        throw new CliException(ex);
    }
  }

  /**
   * @param report
   * @param manager
   * @throws CliException
   */
  protected void processReport(ResolveReport report, Manager manager) throws CliException {
    String sourceMethod = "processReport";

    if (report != null) {
      // Collects the module ids of every artifact whose download failed. Artifacts of those
      // modules are skipped below.
      List<ModuleRevisionId> failedDownloads = new ArrayList<ModuleRevisionId>();

      for (ArtifactDownloadReport adr : report.getFailedArtifactsReports()) {
        ModuleRevisionId mrid = adr.getArtifact().getModuleRevisionId();

        failedDownloads.add(mrid);
      }

      // Root of the local repository, which every copied artifact path is resolved against.
      File repo = repository.getLocalRepository();

      try {
        List<?> dependencies = report.getDependencies();

        for (int i = 0; i < dependencies.size(); i++) {
          IvyNode ivyNode = (IvyNode) dependencies.get(i);

          // An evicted node (another revision won) has no module revision to copy.
          if (!ivyNode.hasProblem() && !ivyNode.isCompletelyEvicted()) {
            // Decided once per node from the name of the resolver that produced its module
            // revision.
            boolean isRemote = isRemoteResolver(ivyNode, manager.getIvy());
            // Becomes true once any artifact of the node is actually copied. Only then is the
            // node's Ivy file copied as well.
            boolean copyIvy = false;

            for (Artifact artifact : ivyNode.getAllArtifacts()) {
                // MDArtifacts whose type is not zip, jar or project are neither copied nor
                // recorded. Plain DefaultArtifacts are always handled as jar, without the
                // failed-download check.
                if (artifact instanceof MDArtifact) {
                    MDArtifact mda = (MDArtifact) artifact;

                    if (failedDownloads.contains(mda.getModuleRevisionId())) {
                        if (log.isLoggable(Level.FINE)) {
                            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "skip copying {0} since download failed", new Object[] {mda.toString()});
                        }
                    } else if (mda.getType().equals("zip")) {
                        copyIvy |= copyArtifact(manager, repo, artifact, mda.getModuleRevisionId(), "zip", isRemote);
                    } else if (mda.getType().equals("jar")) {
                        copyIvy |= copyArtifact(manager, repo, artifact, mda.getModuleRevisionId(), "jar", isRemote);
                    } else if (mda.getType().equals("project")) {
                        copyIvy |= copyArtifact(manager, repo, artifact, mda.getModuleRevisionId(), "project", isRemote);
                    }
                } else if (artifact instanceof DefaultArtifact) {
                    copyIvy |= copyArtifact(manager, repo, artifact, ((DefaultArtifact) artifact).getModuleRevisionId(), "jar", isRemote);
                }
            }

            if (copyIvy) {
                copyIvy(manager, repo, ivyNode);
            }
          }
        }
      } catch (CliException ex) {
        // re-throw the CliException
        throw ex;
      } catch (Exception ex) {
        throw new CliException(ex);
      }
    }
  }

  /**
   * @param manager
   * @param repo
   * @param artifact
   * @param mrId
   * @param type
   * @param isRemoteResolver
   * @return
   * @throws CliException
   */
  protected boolean copyArtifact(Manager manager, File repo, Artifact artifact,
      ModuleRevisionId mrId, String type, boolean isRemoteResolver)
      throws CliException {
    String sourceMethod = "copyArtifact";
    boolean result = false;
    // Builds a Dependency from the module id and the artifact type. It is recorded whether or not
    // a file is found or copied.
    File artifactInCache = manager.getArchiveFileInCache(artifact);
    Dependency tArtifact = new Dependency();

    tArtifact.setName(mrId.getName());
    tArtifact.setOrg(mrId.getOrganisation());
    tArtifact.setRevision(mrId.getRevision());
    tArtifact.setIvyType(artifact.getType());

    // If the cache has no file, fileInRepo is left unset, but the Dependency is still recorded
    // below.
    if (artifactInCache.exists()) {
        // Only remote artifacts are copied into the repository. For a local resolver the cached
        // file itself becomes fileInRepo.
        if (isRemoteResolver) {
            if (!reportOnly) {
                try {
                    // A file= host's artifact is used where it lies (not cached), so the path comes from the pattern.
                    File artifactInRepo = new File(repo, IvyPatternHelper.substitute(BaseManager.ZERO_ARTIFACT_PATTERN, artifact));

                    if (!artifactInRepo.getParentFile().exists()) {
                        ToolsUtils.mkdirs(artifactInRepo.getParentFile());
                    }

                    ToolsUtils.copyFile(artifactInCache, artifactInRepo);
                    // Writes md5 and sha1 sidecar files next to the copy, so a checksum failure
                    // aborts the same way a copy failure does.
                    createArtifactChecksums(artifactInRepo);
                    tArtifact.setFileInRepo(artifactInRepo);
                    // True only here, so the caller copies the Ivy file only for nodes that had at
                    // least one artifact copied.
                    result = true;
                } catch (IOException ex) {
                    String msg = Messages.getString("copyArtifactIOError");

                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                    throw new CliException(ex);
                }
            }
        } else {
            tArtifact.setFileInRepo(artifactInCache);
        }
    }

    // Dependency.equals deduplicates entries, so one artifact reached through several nodes is
    // listed once.
    if (isRemoteResolver) {
        if (!remoteModules.contains(tArtifact)) {
            remoteModules.add(tArtifact);
        }
    } else {
        if (!localModules.contains(tArtifact)) {
            localModules.add(tArtifact);
        }
    }

    return result;
  }

  /**
   * @param manager
   * @param repo
   * @param node
   * @throws CliException
   */
  protected void copyIvy(Manager manager, File repo, org.apache.ivy.core.resolve.IvyNode node) throws CliException {
    String sourceMethod = "copyIvy";
    // Looks up the cached Ivy file for the node's resolved revision, which may differ from the
    // revision that was requested.
    File ivyInCache = manager.getIvyFileInCache(node.getResolvedId());

    try {
      // A missing cached Ivy file, or report-only mode, makes this method do nothing.
      if (ivyInCache.exists() && !reportOnly) {
          // The target path is derived from the cache file, the repository and the cache root by
          // ToolsUtils.createFile. Parent directories are then created unconditionally.
          File ivyInRepo = ToolsUtils.createFile(repo, ivyInCache, manager.getRepositoryCacheRoot());
        
          ToolsUtils.mkdirs(ivyInRepo.getParentFile());
          ToolsUtils.copyFile(ivyInCache, ivyInRepo);
          createIvyChecksums(ivyInRepo);
      }
    } catch (IOException ex) {
        String msg = Messages.getString("copyIvyIOError");

        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
        throw new CliException(ex);
    }
  }

  /**
   * @param repo
   * @param artifactInCache
   * @return
   */
  protected boolean isInRepo(File repo, File artifactInCache) {
    boolean result = false;

    try {
      // Compares canonical paths as plain string prefixes, so /r/a/b.jar counts as inside /r. An
      // IOException while canonicalizing leaves the result false.
      if (artifactInCache.getCanonicalPath().startsWith(repo.getCanonicalPath())) {
        result = true;
      }
    } catch (IOException ex) {
    }

    return result;
  }

  /**
   * @param artifacts
   * @return
   * @throws CliException
   */
  private ModuleDescriptor getDescriptorForGet(List<String> artifacts)
      throws CliException {
    // All requested coordinates become dependencies of one synthetic module,
    // zero.cli.tasks#resolver.get;1.0.0, so a single Ivy resolve covers them all.
    ModuleRevisionId mrid = ModuleRevisionId.newInstance("zero.cli.tasks", "resolver.get", "1.0.0");

    DefaultModuleDescriptor md = DefaultModuleDescriptor.newBasicInstance(mrid, new Date());

    boolean force = false;
    boolean changing = false;
    boolean transitive = true;

    for (String artifact : artifacts) {
      Dependency dep = new Dependency(artifact);

      // A null or empty revision becomes latest.revision before the malformed check, so a missing
      // revision alone does not reject the coordinate.
      if ((dep.revision == null) || "".equals(dep.revision)) {
        dep.revision = "latest.revision";
      }

      if (dep.isMalformed()) {
          throw new CliException(Messages.getString("Zero.dependencyInvalid", artifact));
      }

      ModuleRevisionId dependencyMrid = ModuleRevisionId.newInstance(dep.org, dep.name, dep.revision);
      DefaultDependencyDescriptor dd = new DefaultDependencyDescriptor(md,
          dependencyMrid, force, changing, transitive);

      // Maps every configuration to every configuration, so all of each dependency's artifacts are
      // pulled in. An empty artifacts list yields a descriptor with no dependencies.
      dd.addDependencyConfiguration("*", "*");
      md.addDependency(dd);
    }

    return md;
  }

  /**
   * Returns the text from the last '-' onward, including the dash. "plugin-1.0" gives "-1.0", and
   * a name without a dash gives "".
   */
  public String getVersion(String pluginName) {
    String version = "";
    int index = pluginName.lastIndexOf('-');

    if (index != -1) {
      version = pluginName.substring(index);
    }

    return version;
  }

  public String getResolver() {
    return resolver;
  }

  public void setResolver(String resolver) {
    this.resolver = resolver;
  }

  public void interrupt(Thread operatingThread) {
    // The flag is set first, so a resolve that has not yet reached ivy.resolve is skipped even
    // when no Ivy is found in the IvyContext.
    canceled = true;

    Ivy ivy = IvyContext.getContext().getIvy();

    if (ivy != null) {
        // A ZeroIvy is stopped through interruptSafely. Any other Ivy gets the standard interrupt
        // of the given thread.
        if (ivy instanceof ZeroIvy) {
            ((ZeroIvy) ivy).interruptSafely(operatingThread);
        } else {
            ivy.interrupt(operatingThread);
        }
    }
  }

  /**
   * @param file
   * @param checksum
   * @throws CliException
   */
  protected void writeChecksum(File file, String checksum) throws CliException {
    try {
      FileWriter writer = null;

      try {
        // FileWriter replaces any existing checksum file and uses the platform default encoding.
        // The finally closes the writer even when writing fails.
        writer = new FileWriter(file);
        writer.write(checksum);
        writer.flush();
      } finally {
        if (writer != null) {
          writer.close();
        }
      }
    } catch (IOException ex) {
        // The IOException is reduced to its message inside a CliException. The original exception
        // is not attached.
        throw new CliException(Messages.getString("Zero.checksumError", ex.getMessage()));
    }
  }

  /**
   * @param ivy
   * @param confs
   * @param revision
   * @param validate
   * @param useCacheOnly
   * @param transitive
   * @param useOrigin
   * @param download
   * @param outputReport
   * @param artifactFilter
   * @return
   * @throws CliException
   */
  private ResolveOptions getResolveOptions(Ivy ivy, String[] confs, String revision, boolean validate, boolean useCacheOnly, boolean transitive, boolean useOrigin, boolean download, boolean outputReport, Filter artifactFilter)
          throws CliException {
    // Cache Ivy files and artifacts share one layout. Organisation o, module m, type jar, artifact
    // m, revision 1.0 and ext jar give o/m/jars/m-1.0.jar.
    ivy.getSettings().setDefaultCacheIvyPattern("[organisation]/[module]/[type]s/[artifact]-[revision].[ext]");
    ivy.getSettings().setDefaultCacheArtifactPattern("[organisation]/[module]/[type]s/[artifact]-[revision].[ext]");
    // useOrigin is applied as a settings default rather than an option. It stays in effect for
    // this Ivy instance after the call.
    ivy.getSettings().setDefaultUseOrigin(useOrigin);

    return new ResolveOptions()
                    .setConfs(confs)
                    .setRevision(revision)
                    .setValidate(validate)
                    .setUseCacheOnly(useCacheOnly)
                    .setTransitive(transitive)
                    .setDownload(download)
                    .setOutputReport(outputReport)
                    .setArtifactFilter(artifactFilter);
  }

  /**
   * 
   * @return Returns <code>true</code> if download failures should be reported as warnings;
   *         <code>false</code> otherwise.
   */
  public boolean isWarnReportFailures() {
      return warnReportFailures;
  }

  /**
   * 
   * @param warnReportFailures Set to <code>true</code> to report download failures as
   *        warnings; <code>false</code> otherwise.
   */
  public void setWarnReportFailures(boolean warnReportFailures) {
      this.warnReportFailures = warnReportFailures;
  }

  /**
   * @param ivy
   * @param report
   * @throws ResolveException
   * @throws CliException
   */
  protected void reportError(Ivy ivy, ResolveReport report)
          throws ResolveException, CliException {
    String sourceMethod = "reportError";
    List<Dependency> failedDownloads = new ArrayList<Dependency>();
    StringBuilder missingDeps = new StringBuilder("");

    // Rebuilds an org/name/revision Dependency for each failed artifact report, so the list can be
    // printed through Dependency.toString.
    for (ArtifactDownloadReport adr : report.getFailedArtifactsReports()) {
        ModuleRevisionId mrid = adr.getArtifact().getModuleRevisionId();
        Dependency dependency = new Dependency();

        dependency.org = mrid.getOrganisation();
        dependency.name = mrid.getName();
        dependency.revision = mrid.getRevision();

        failedDownloads.add(dependency);
    }

    // collect the dependencies that failed to download and report them
    if (failedDownloads.size() > 0) {
        for (Dependency dep : failedDownloads) {
            if (missingDeps.length() > 0) {
                // Names are joined with a bare comma, so failures A and B give "A,B".
                missingDeps.append(",");
            }
            missingDeps.append(dep);

            if (isWarnReportFailures()) {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Resolver.downloadFailed", dep.toString()));
            }
        }
    }

    // Report.reportErrors runs only when failures are reported as warnings.
    if (isWarnReportFailures()) {
        Report.reportErrors();
    }

    // Unresolved dependencies take precedence and carry the whole report in a ResolveException.
    // Otherwise the download-failure list is logged and a plain CliException follows, so this
    // method never returns normally.
    if (report.getUnresolvedDependencies().length > 0) {
        throw new ResolveException(report);
    }

    String msg = Messages.getString("Resolver.downloadFailedForDependencies", missingDeps.toString());

    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg);
    throw new CliException();
  }

  /**
   * @param ivyInCache
   * @throws IOException
   * @throws CliException
   */
  private void createIvyChecksums(File ivyInCache) throws IOException,
      CliException {
    // Produces ivy.xml.md5 and ivy.xml.sha1 beside a file named ivy.xml, each holding the checksum
    // string ChecksumHelper computes.
    List<String> algorithms = new ArrayList<String>();

    algorithms.add("md5");
    algorithms.add("sha1");

    for (String algorithm : algorithms) {
      if (ivyInCache.exists()) {
        String checksum = ChecksumHelper.computeAsString(ivyInCache, algorithm);
        File checksumFile = ToolsUtils.createFile(ivyInCache.getParentFile(), ivyInCache.getName() + '.' + algorithm);

        writeChecksum(checksumFile, checksum);
      }
    }
  }

  /**
   * @param artifactInCache
   * @throws IOException
   * @throws CliException
   */
  private void createArtifactChecksums(File artifactInCache)
      throws IOException, CliException {
    // Same md5 and sha1 sidecars as for Ivy files: a.jar gets a.jar.md5 and a.jar.sha1 in the same
    // directory.
    List<String> algorithms = new ArrayList<String>();

    algorithms.add("md5");
    algorithms.add("sha1");

    for (String algorithm : algorithms) {
      if (artifactInCache.exists()) {
        String checksum = ChecksumHelper.computeAsString(artifactInCache,
            algorithm);
        File checksumFile = ToolsUtils.createFile(artifactInCache.getParentFile(), artifactInCache.getName() + '.'+ algorithm);

        writeChecksum(checksumFile, checksum);
      }
    }
  }

  /**
   * One entry per module in getModules order. A module recorded without a cached or copied file
   * still adds an entry, holding whatever its fileInRepo was left at.
   */
  protected List<File> getFiles() {
    List<File> files = new ArrayList<File>();

    for (Dependency artifact : getModules()) {
      files.add(artifact.fileInRepo);
    }

    return files;
  }

  public String getConflictManager() {
    return conflictManager;
  }

  public void setConflictManager(String conflictManager) {
    this.conflictManager = conflictManager;
  }

  /**
   * Sets the {@link Monitor} for notifying of various progress states.
   * 
   * @param monitor
   *          the monitor to set
   */
  public void setMonitor(Monitor monitor) {
    this.monitor = monitor;
  }

  /**
   * @return the reportOnly
   */
  public boolean isReportOnly() {
    return reportOnly;
  }

  /**
   * @param reportOnly
   *          the reportOnly to set
   */
  public void setReportOnly(boolean reportOnly) {
    this.reportOnly = reportOnly;
  }

  protected boolean isResolver(String resolverName, IvyNode ivyNode, Ivy ivy) {
    String resolver = ivyNode.getModuleRevision().getResolver().getName();

    return resolverName.equals(resolver);
  }

  /**
   * Remote means the node's resolver name matches a direct member of the resolver chain registered
   * as "remote". Resolvers nested deeper are not searched.
   */
  protected boolean isRemoteResolver(IvyNode ivyNode, Ivy ivy) {
    boolean isResolver = false;
    String resolver = ivyNode.getModuleRevision().getResolver().getName();
    DependencyResolver dependencyResolver = ivy.getSettings().getResolver("remote");

    // If "remote" is missing or is not a ChainResolver, every node counts as local, and nothing is
    // copied into the repository.
    if (dependencyResolver instanceof ChainResolver) {
      List<?> resolvers = ((ChainResolver) dependencyResolver).getResolvers();

      for (Object dResolver : resolvers) {
        if ((dResolver instanceof DependencyResolver) && resolver.equals(((DependencyResolver) dResolver).getName())) {
          isResolver = true;
          break;
        }
      }
    }

    return isResolver;
  }

    /**
     * The same map object is placed in the ZeroContext during resolution.
     */
    public Map<String, List<ErrorReport>> getModuleErrors() {
        return moduleErrors;
    }

    public void setModuleErrors(Map<String, List<ErrorReport>> moduleErrors) {
        this.moduleErrors = moduleErrors;
    }
}
