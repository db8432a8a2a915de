/*
 * Expands a plugin zip artifact named by the ToolsContext into a plugin directory and registers
 * what it contains for later classpath and build steps. invoke first lets isZipExpanded decide,
 * from the force flag and the timestamps, whether to unpack the zip, with getPluginDir choosing
 * the target directory. It then builds a ClasspathInfo from the plugin's jars, packs loose classes
 * and Java sources into jars, and records any native directory. It also copies README and samples
 * into the resolved directory and applies chmod modes listed for the current operating system.
 * Last, it stamps the directory with the zip's time, so later runs skip expansion until the zip
 * changes.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.process.ExternalProcess;
import zero.cli.tasks.process.ExternalProcessException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.cli.tasks.utils.ZipUtils;
import zero.core.logging.LogHelper;

public class ZeroArtifactCallable implements ToolCallable {

    private static final String CLASS_NAME = ZeroArtifactCallable.class
            .getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * Artifacts whose canonical path does not end in ".zip" are skipped with no action, and a
     * missing zip is only logged. A missing repository throws CliException, but only after the
     * classpath entry, jars and source jar have already been produced. Any IOException along the
     * way is rethrown wrapped in CliException.
     */
    public void invoke(ToolsContext toolsContext) throws CliException {

        final String sourceMethod = "invoke";

        try {

            File artifact = toolsContext.getArtifact();
            String path = artifact.getCanonicalPath();
            if (path.endsWith(".zip")) {

                if (new File(path).exists()) {

                    String org = toolsContext.getOrganization();
                    String module = toolsContext.getModuleName();
                    String revision = toolsContext.getRevision();

                    File expandDir = toolsContext.getExpandDir();
                    File resolvedDir = toolsContext.getResolvedDir();

                    boolean force = toolsContext.getForceExpand();
                    // This must run before anything below reads pluginDir, because it may wipe and
                    // refill that directory. Its result is kept until the end to decide whether
                    // the directory gets the zip's timestamp.
                    boolean zipExpanded = isZipExpanded(artifact, expandDir, org, module, revision, force);
                    // The name is the zip file name without its last extension, e.g. "foo-bar.zip"
                    // gives "foo-bar", and it names the jars and the resolved subdirectory below.
                    String pluginName = getPluginNameFromZipFile(artifact);

                    // pluginDir is either expandDir/pluginName or
                    // expandDir/org/module-revision, see getPluginDir
                    File pluginDir = getPluginDir(pluginName, expandDir, org, module, revision);

                    ClasspathInfo info = new ClasspathInfo(pluginDir,
                            toolsContext.isIncluded(),
                            ClasspathInfo.Type.zero);
                    // The entry is registered before its classpath is filled, so every
                    // addClassPath call below goes into the object already stored in the context.
                    toolsContext.getPaths().put(module, info);

                    File pluginLibDir = new File(pluginDir, "lib");
                    // lib must exist because the class jar and the source jar built below are
                    // written into it.
                    if (!pluginLibDir.exists()) {
                      ToolsUtils.mkdirs(pluginLibDir);
                    }

                    // The plugin's own class jar is always lib/<pluginName>.jar; when it already
                    // exists it goes on the classpath here, and the classes branch below is
                    // skipped.
                    File binJar = new File(pluginLibDir, pluginName + ".jar");
                    if (binJar.exists()) {
                        info.addClassPath(binJar);

                        // need to add the jar file to the cliClassLoader
                        info.addCliClassPath(binJar);
                    }

                    File classesDir = new File(pluginDir, "classes");
                    // Loose classes are packed only when the tree holds at least one file and no
                    // class jar exists yet. Deleting the classes directory afterwards means the
                    // next run finds the jar instead and takes the branch above, so the jar is
                    // added to the classpath exactly once.
                    if (classesDir.exists() && classesDir.isDirectory()
                        && hasFiles(classesDir) && !binJar.exists()) {

                        ZipUtils.zipDirectory(binJar.getCanonicalPath(),
                                    classesDir.getCanonicalPath(), classesDir.getCanonicalPath());
                        info.addClassPath(binJar);

                        // need to add the jar file to the cliClassLoader
                        info.addCliClassPath(binJar);

                        ToolsUtils.deleteDir(classesDir);
                    }

                    ArrayList<File> jars = ToolsUtils.listPluginJars(pluginLibDir);
                    Iterator<?> jarIterator = jars.iterator();
                    while (jarIterator.hasNext()) {
                        File jarPath = (File) jarIterator.next();
                        // do not add the source JARs
                        if (!jarPath.getName().endsWith("-src.jar") && !jarPath.equals(binJar)) {
                            info.addClassPath(jarPath);

                            // need to add the jar file to the cliClassLoader
                            info.addCliClassPath(jarPath);
                        }
                    }

                    File srcDir = new File(pluginDir, "java");
                    // Any entry in java counts, even an empty subdirectory. The resulting source
                    // jar is only written, never put on the classpath, and an existing one is not
                    // rebuilt.
                    if (srcDir.exists() && srcDir.isDirectory() && srcDir.listFiles().length > 0) {

                        File srcJar = new File(pluginLibDir, pluginName
                                + "-src" + ".jar");
                        if (!srcJar.exists()) {

                            ZipUtils.zipDirectory(srcJar.getCanonicalPath(),
                                            srcDir.getCanonicalPath(), srcDir.getCanonicalPath());
                        }
                    }

                    // get the list of directories for the native directory
                    Repository repository = toolsContext.getRepository();
                    // The repository is needed here only for its zero home, which native-directory
                    // and OS-name lookups take as input.
                    if (repository == null) {

                        String msg = Messages.getString("Zero.repositoryNotFound");
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                        throw new CliException(msg);
                    }

                    File zeroHome = repository.getZerohome();
                    File nativeDir = ToolsUtils.getNativeDir(zeroHome, pluginDir);
                    // The native directory is recorded only when it exists, so consumers of the
                    // include list never see missing paths.
                    if (nativeDir.exists()) {
                        toolsContext.getNativeIncludeDirectories().add(nativeDir);
                    }

                    // next case, copy the README.txt, samples, etc to resolved
                    // directory
                    File readmeFile = new File(pluginDir, "README.txt");
                    if (readmeFile.exists()) {
                        // README.txt is copied to <resolvedDir>/<pluginName>/README.txt, so each
                        // plugin gets its own subdirectory there.
                        File target = ToolsUtils.createFile(resolvedDir, pluginName, "README.txt");
                        ToolsUtils.copyFile(readmeFile, target);
                    }

                    File sampleDir = new File(pluginDir, "samples");
                    if (sampleDir.exists() && sampleDir.isDirectory() &&
                        sampleDir.listFiles().length > 0) {

                        File target = ToolsUtils.createFile(resolvedDir, pluginName, "samples");
                        // The samples tree is copied to <resolvedDir>/<pluginName>/samples, and an
                        // empty samples directory is not copied.
                        ToolsUtils.copyDirectory(sampleDir, target, null);
                    }

                    //
                    // check to see if any of the expanded files need permissions
                    // set
                    // for example, chmod 755 file
                    //
                    // /expandDir/foo-bar/config/post/Linux/chmod.properties
                    //
                    // chmod.properties is as follows
                    //
                    // cpWrap.sh=775
                    // cpWrap.new=775
                    //
                    String osName = ToolsUtils.getOsName(zeroHome, expandDir);

                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                        "check to see if any of the expanded files need permissions set, osName is {0}", new Object[] { osName });

                    // The first candidate is <pluginDir>/config/post/<osName>, using the name
                    // exactly as reported.
                    File postDir = ToolsUtils.createFile(pluginDir, "config",
                            "post", osName);

                    //
                    // check to see if the post processor for this osName exists
                    // this check is needed because of linux vs. Linux
                    //
                    if (!postDir.exists()) {

                        LogHelper.log(
                            log,
                            Level.FINE,
                            CLASS_NAME,
                            sourceMethod,
                            "post dir for chmod does not exist {0}, see if osName is linux and try other case",
                            new Object[] { postDir.getCanonicalPath() });

                        // Only the two spellings "Linux" and "linux" get a retry with the other
                        // case; any other OS name keeps the original, missing path, and the branch
                        // below just logs it.
                        if ("Linux".equals(osName)) {

                            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                                          "osName is Linux, try linux");
                            postDir = ToolsUtils.createFile(pluginDir, "config",
                                                      "post", "linux");
                        } else if ("linux".equals(osName)) {

                            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                                          "osName is linux, try Linux");
                            postDir = ToolsUtils.createFile(pluginDir, "config",
                                                      "post", "Linux");
                        }
                    }

                    if (postDir.exists()) {

                        // next, see if the chmod file exists
                        File chmodFile = new File(postDir, "chmod.properties");
                        if (chmodFile.exists()) {

                            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                                          "chmod file {0} exists", new Object[] { chmodFile.getCanonicalPath() });

                            // Each key is a path relative to pluginDir and each value is passed
                            // unchanged as chmod's mode, e.g. cpWrap.sh=775 runs "chmod 775
                            // <pluginDir>/cpWrap.sh".
                            Properties props = ToolsUtils.getProperties(chmodFile);
                            Set<Object> keys = props.keySet();
                            if (keys.isEmpty()) {
                                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                                              "chmod file exists but does not have any keys");
                            }

                            Iterator<Object> iterator = keys.iterator();
                            while (iterator.hasNext()) {

                                // A fresh argument list per key keeps one file's command from
                                // carrying over into the next.
                                List<String> command = new ArrayList<String>();
                                Object key = iterator.next();
                                String chmod = props.getProperty(key.toString());

                                // need to run chmod on the file
                                File file = new File(pluginDir, key.toString());
                                // Keys that resolve outside pluginDir, such as "../other.sh", are
                                // logged and skipped rather than run.
                                if (!isInsideDir(pluginDir, file)) {
                                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                                                  "did not invoke chmod on file {0}, file is not inside the plugin directory {1}",
                                                  new Object[] { file.getCanonicalPath(), pluginDir.getCanonicalPath() });
                                }
                                else if (file.exists()) {

                                    // set up the chmod command
                                    command.add("chmod");
                                    command.add(chmod);
                                    command.add(file.getCanonicalPath());

                                    ExternalProcess externalProcess;
                                    try {
                                        externalProcess = new ExternalProcess();
                                        externalProcess.setCommandArgs(command.toArray(new String[command.size()]));
                                        externalProcess.setFailOnError(false);
                                        externalProcess.execute();

                                        int status = externalProcess.getExitcode();
                                        // A non-zero exit, like an ExternalProcessException below,
                                        // is only logged. The loop goes on with the next key and
                                        // invoke still completes.
                                        if (status != 0) {

                                            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                                                    Messages.getString("Process.errorRunningCommand", command.toString(),
                                                                    Integer.valueOf(status)));

                                            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                                                       externalProcess.getOutput().toString());
                                        }
                                    }
                                    catch (ExternalProcessException ex) {
                                        LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                                                Messages.getString("Process.errorRunningCommand", command.toString(),
                                                                   ""));
                                    }
                                }
                                else {
                                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                                                  "did not invoke chmod on file {0}, file does not exist",
                                                  new Object[] { file.getCanonicalPath() });
                                }
                            }
                        }
                        else {
                            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                                          "chmod file for {0} does not exist {1}",
                                          new Object[] { osName, chmodFile.getCanonicalPath() });
                        }
                    }
                    else {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                                "post dir for chmod does not exist {0}",
                                new Object[] { postDir.getCanonicalPath() });
                    }

                    // This runs last, after lib was created and classes deleted inside pluginDir,
                    // since those changes can move the directory's own timestamp. Afterwards the
                    // zip is no longer newer than pluginDir, so isZipExpanded skips it next time.
                    if (zipExpanded) {

                        // give the plugin directory the timestamp of the
                        // zip file so that it is not expanded again until
                        // the zip file changes
                        pluginDir.setLastModified(artifact.lastModified());
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                            "File timestamps after expand is file is {0} and pluginDir is {1}", new Object[] {
                                        Long.toString(artifact.lastModified()), Long.toString(pluginDir.lastModified()) });
                    }
                }
                else {

                    // A missing zip is reported at SEVERE level but invoke returns normally
                    // without registering anything.
                    String msg = Messages.getString("Zero.fileNotFound", path);
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                }
            }
        }
        catch (IOException ex) {
            throw new CliException(ex);
        }
    }

    /**
     * This is true when listing with the file-only filter finds at least one entry, so a classes
     * directory that yields no files does not produce a jar.
     */
    private boolean hasFiles(File dir) {
        List<File> files = ToolsUtils.listFiles(dir, new ToolsUtils.FileOnlyFilter(), true);
        return files.size() > 0;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
     * keeps /plugins/foo from matching /plugins/foobar/x, and the directory itself is not counted
     * as inside.
     */
    private boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /*
     * Determines the plugin directory for the zip file and expands the zip
     * into it when forced, when the directory does not exist yet, or when
     * the zip file is newer than the directory.
     *
     * Returns true if the zip file was expanded.
     */
    protected boolean isZipExpanded(File file, File installDir, String org, String module, String revision, boolean force)
        throws IOException, CliException  {

        final String sourceMethod = "processZeroPlugin";
        // With force set, the existence and timestamp checks below are skipped and the zip is
        // always expanded.
        boolean needsExpanded = force;

        LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod,
                      Messages.getString("Zero.installingPluginFile",
                      file.getCanonicalPath()));

        String pluginName = getPluginNameFromZipFile(file);

        // pluginDir is either installDir/pluginName or
        // installDir/org/module-revision, see getPluginDir
        File pluginDir = getPluginDir(pluginName, installDir, org, module, revision);

        if (!needsExpanded) {

            // A plugin directory that is missing is created empty and then filled from the zip.
            if (!pluginDir.exists()) {

                // unzip to here
                ToolsUtils.mkdirs(pluginDir);

                needsExpanded = true;
            }
            else {
                // The zip must be strictly newer: zip time 2000 against directory time 1000
                // re-expands, while equal times, as left by invoke's final stamp, do not.
                if (file.lastModified() > pluginDir.lastModified()) {

                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                        "File timestamp failed, file is {0} and pluginDir is {1}", new Object[] {
                        Long.toString(file.lastModified()), Long.toString(pluginDir.lastModified()) });

                    // A partial delete is only logged, and expansion goes ahead over whatever
                    // remains.
                    if (!ToolsUtils.deleteDir(pluginDir, false)) {

                        LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod,
                            "could not delete all the files in {0}",
                            new Object[] { ToolsUtils.getPath(pluginDir) });
                    }
                    // The directory is recreated only if the delete removed the directory itself,
                    // so that the zip has somewhere to expand into.
                    if (!pluginDir.exists() && !pluginDir.mkdirs()) {

                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                            "Zero.couldNotCreateDirectory",
                            ToolsUtils.getPath(pluginDir));
                    }
                    needsExpanded = true;
                }
            }
        }
        if (needsExpanded) {

            LogHelper.log(log, Level.FINE, CLASS_NAME, "processZeroPlugin",
                          "file needs to be expanded");

            if (file.exists()) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, "processZeroPlugin",
                              "file {0} expand dir is {1}",
                              new Object[] { file.getAbsolutePath(), pluginDir.getAbsolutePath() });

                // expand the zip content into pluginDir
                ZipUtils.expandZip(file, pluginDir, true, true, force);
            }
        }
        else {

            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                          "The zero file {0} does not need to be expanded",
                          new Object[] { ToolsUtils.getPath(file) });
        }

        // The returned value means an expansion was due; invoke uses it to decide whether to stamp
        // the directory.
        return needsExpanded;
    }

    protected String getPluginNameFromZipFile(File file) {

        String fileName = file.getName();
        String pluginName = fileName;
        // Only the last extension is removed: "a.b.zip" gives "a.b", and a name with no dot is
        // returned unchanged.
        int index = pluginName.lastIndexOf('.');
        if (index != -1) {

            // remove the .ext
            pluginName = pluginName.substring(0, index);
        }

        // The guard skips building the message text when FINER logging is off.
        if (log.isLoggable(Level.FINER)) {

            log.finer(Messages.getString("Zero.pluginName", fileName,
                                         pluginName));
        }

        return pluginName;
    }

    protected File getPluginDir(String pluginName, File installDir, String org, String module, String revision) {

        File result = null;

        // When org, module and revision are all non-null the directory is installDir/pluginName.
        // If any of them is null the path is built as installDir/org/module-revision instead.
        if (org != null && module != null && revision != null) {

            // pluginName
            result = new File(installDir, pluginName);
        }
        else {

            // org/module-revision
            result = ToolsUtils.createFile(installDir, org, module + '-' +
                                           revision);
        }

        return result;
    }

    /**
     * The result keeps the source's file name and only moves it into libDir, e.g. x/foo.jar with
     * lib gives lib/foo.jar.
     */
    public File getTargetJar(File source, File libDir) {

        String fileName = source.getName();
        return new File(libDir, fileName);
    }

}
