/*
 * Registers a jar artifact from the tools context as a library classpath entry stored under the
 * context's module name, and offers helpers for plugin zips and library jars. invoke does the
 * registration on its own. processZeroPlugin uses getPluginNameFromZipFile and getPluginDir to
 * choose an install directory named after the zip and expands the zip there only when that
 * directory is missing or older than the zip. getTargetJar places a jar under a lib directory,
 * keeping its file name.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.utils.ToolsUtils;
import zero.cli.tasks.utils.ZipUtils;

/**
 * Callable implementation for handling library artifacts
 */
public class LibArtifactCallable implements ToolCallable {

    private static final Logger log = Logger.getLogger(LibArtifactCallable.class
            .getName());

    public LibArtifactCallable() {

    }

    @Override
    public void invoke(ToolsContext toolsContext) throws CliException {

        // The artifact is resolved to its canonical path first, so a relative path or one with
        // links is compared and stored in its resolved form.
        File artifact = toolsContext.getArtifact();
        String module = toolsContext.getModuleName();

        try {
            String path = artifact.getCanonicalPath();
            // Only names ending in lower-case ".jar" that exist on disk are registered; any other
            // artifact is skipped with no error.
            if (path.endsWith(".jar")) {
                File artifactPath = new File(path);
                if (artifactPath.exists()) {
                    ClasspathInfo info = new ClasspathInfo(artifactPath,
                            toolsContext.isIncluded(), ClasspathInfo.Type.lib);
                    // The info is stored before its classpath entries are added, but the same
                    // object is stored, so the added entries are visible through the stored
                    // reference.
                    toolsContext.getPaths().put(module, info);
                    info.addClassPath(artifactPath);
                    info.addCliClassPath(artifactPath);
                }
            }
        } catch (IOException ex) {
            // The only checked failure here is getCanonicalPath, and it is rethrown wrapped in
            // CliException.
            throw new CliException(ex);
        }
    }

    protected String processZeroPlugin(File file, File installDir)
            throws IOException, CliException {
        if (log.isLoggable(Level.FINER)) {
            log.finer("installing plugin file: "
                    + file.getCanonicalPath());
        }
        String pluginName = getPluginNameFromZipFile(file);
        File pluginDir = getPluginDir(pluginName, installDir);
        boolean needsExpanded = false;
        // The directory's modification time stands for the last expansion, so a zip replaced after
        // that time triggers a fresh expansion.
        if (!pluginDir.exists()) {
            ToolsUtils.mkdirs(pluginDir);
            needsExpanded = true;
        } else {
            if (file.lastModified() > pluginDir.lastModified()) {
                // Deleting before recreating removes files left from the older zip that the new
                // one no longer contains.
                ToolsUtils.deleteDir(pluginDir);
                ToolsUtils.mkdirs(pluginDir);
                needsExpanded = true;
            }
        }
        if (needsExpanded) {
            ZipUtils.expandZip(file, pluginDir, false, true);
        }
        // The directory itself is not returned; callers rebuild it from this name with
        // getPluginDir.
        return pluginName;
    }

    protected String getPluginNameFromZipFile(File file) {

        String fileName = file.getName();
        String pluginName = fileName;
        // Only the last extension is cut, so "my.plugin.zip" gives "my.plugin" and a name without
        // a dot is returned whole.
        int index = pluginName.lastIndexOf('.');
        if (index != -1) {
            pluginName = pluginName.substring(0, index);
        }
        if (log.isLoggable(Level.FINER)) {
            log.finer("fileName: " + fileName
                    + ", pluginName: " + pluginName);
        }
        return pluginName;
    }

    protected File getPluginDir(String templateName, File installDir) {

        File file = new File(installDir, templateName);
        return file;
    }

    /**
     * For example, source "/tmp/a.jar" and libDir "/app/lib" give "/app/lib/a.jar"; the target is
     * neither checked nor created.
     */
    public File getTargetJar(File source, File libDir) {
        String fileName = source.getName();
        return new File(libDir, fileName);
    }
}
