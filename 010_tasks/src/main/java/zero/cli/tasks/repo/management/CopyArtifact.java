/*
 * Copies one resolved artifact out of the Ivy cache into a target repository tree, keeping its
 * path relative to the repository root, and places the module's Ivy file in a sibling "ivys"
 * directory. copyFromRepository gets the cache locations from the manager held by the context and
 * copies the artifact and its Ivy file. It then writes md5 and sha1 checksum files beside each
 * copied file through writeChecksum.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.util.ChecksumHelper;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * Copy an artifact.
 * 
 */
public class CopyArtifact
{
    private final static String CLASS_NAME = CopyArtifact.class.getCanonicalName();

    private final static Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * rootDir is the prefix that the cached artifact path must start with, and type is the
     * artifact type, such as jar, whose plural names the directory the artifact sits in. A
     * CliException is thrown when either directory is null.
     */
    protected void copyFromRepository(Artifact artifact, File rootDir, File targetDir, String type, ToolsContext toolsContext) throws CliException, IOException
    {
        final String sourceMethod = "copyFromRepository";
        if (rootDir == null || targetDir == null)
        {
            throw new CliException(Messages.getString("Zero.missingRequiredArguments"));
        }

        Manager manager = toolsContext.getManager();

        File artifactInCache = manager.getArchiveFileInCache(artifact);

        String artifactPath = artifactInCache.getCanonicalPath();

        // When the cached file already lies under the target directory there is nothing to copy,
        // so the method returns without writing checksums.
        if (artifactPath.startsWith(targetDir.getCanonicalPath()))
        {
            return;
        }

        String rootPath = rootDir.getCanonicalPath();

        File targetFile = targetDir;

        // Only artifacts below rootDir are copied; any other artifact is only logged in the else
        // branch at the end.
        if (artifactPath.startsWith(rootPath))
        {

            // peel off the repository root path.
            artifactPath = artifactPath.substring(rootPath.length() + 1);
            // The extra 1 skips the path separator. With root /repo and cache file
            // /repo/org/mod/jars/mod-1.0.jar, the relative path is org/mod/jars/mod-1.0.jar, and
            // the copy goes to targetDir/org/mod/jars/mod-1.0.jar.
            targetFile = new File(targetDir, artifactPath);

            // When the cached file is missing, nothing is copied and no checksums are written.
            if (artifactInCache.exists())
            {
                ToolsUtils.copyFile(artifactInCache, targetFile);

                // This stays null unless the cached Ivy file was copied and then found again in
                // the target, so the Ivy checksums are written only in that case.
                File ivyFile = null;

                File ivyInCache = manager.getIvyFileInCache(artifact.getModuleRevisionId());

                if (ivyInCache.exists())
                {

                    String targetPath = targetFile.getCanonicalPath();

                    // the ivy file goes into an "ivys" directory on the same
                    // level as the directory of the artifact type.
                    int index = targetPath.indexOf(type + 's');
                    // The first occurrence of the plural type is used. With type jar and target
                    // .../org/mod/jars/mod-1.0.jar, the Ivy file goes to .../org/mod/ivys. When
                    // the plural is not in the path, the Ivy file is not copied.
                    if (index != -1)
                    {
                        String _targetPath = targetPath.substring(0, index);

                        File target = new File(new File(_targetPath), "ivys");

                        ToolsUtils.mkdirs(target);

                        ToolsUtils.copyFile(ivyInCache, target);

                        // find the ivyfile
                        String files[] = target.list();
                        // The entry with the same name as the ivy file in the cache is taken.
                        for (String file : files)
                        {
                            if (file.equals(ivyInCache.getName()))
                            {
                                ivyFile = new File(target, file);
                                break;
                            }
                        }
                    }

                }
                else
                {

                    // When there is no cached Ivy file, the ivys directory beside the type
                    // directory in rootDir is mirrored instead. The singular type is searched in
                    // the relative path, so jar in org/mod/jars/... gives org/mod/ivys. The target
                    // directory is created even when the source is absent.
                    int index = artifactPath.indexOf(type);
                    if (index != -1)
                    {
                        String ivyPath = artifactPath.substring(0, index);
                        ivyPath = ivyPath + "ivys";

                        File source = new File(rootDir, ivyPath);
                        File target = new File(targetDir, ivyPath);

                        ToolsUtils.mkdirs(target);

                        if (source.exists())
                        {

                            ToolsUtils.copyDirectory(source, target, null);
                        }

                    }

                }
                // Each algorithm produces a sibling file named after the checksummed file plus the
                // algorithm, for example mod-1.0.jar.md5 and mod-1.0.jar.sha1.
                List<String> algorithms = new ArrayList<String>();
                algorithms.add("md5");
                algorithms.add("sha1");

                for (String algorithm : algorithms)
                {

                    if (ivyFile != null && ivyFile.exists())
                    {
                        String checksum = ChecksumHelper.computeAsString(ivyFile, algorithm);
                        File checksumFile = new File(ivyFile.getCanonicalPath() + '.' + algorithm);
                        writeChecksum(checksumFile, checksum);
                    }

                    if (targetFile.exists())
                    {
                        String checksum = ChecksumHelper.computeAsString(targetFile, algorithm);
                        File checksumFile = new File(targetFile.getCanonicalPath() + '.' + algorithm);
                        writeChecksum(checksumFile, checksum);
                    }

                }

            }

        }
        else
        {
            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Module {0} was not found in repository", ToolsUtils.getPath(artifactInCache));

        }

    }

    /**
     * Write the checksum to the file.
     * 
     * @param file
     * @param checksum
     * @throws CliException
     */
    protected void writeChecksum(File file, String checksum) throws CliException
    {
        // The writer is closed in finally even when writing fails. Any IOException, whether from
        // opening, writing or closing, is rethrown as a CliException that carries its message.
        try
        {
            FileWriter writer = null;
            try
            {
                // FileWriter replaces any existing content, so copying the same artifact again
                // overwrites its old checksum files.
                writer = new FileWriter(file);
                writer.write(checksum);
                writer.flush();
            }
            finally
            {
                if (writer != null)
                {
                    writer.close();
                }
            }
        }
        catch (IOException ex)
        {
            throw new CliException(Messages.getString("Zero.checksumError", ex.getMessage()), ex);
        }
    }

}
