/*
 * Turns a workspace project that is referenced as an Ivy artifact of type project into a published
 * module in the private repository. invoke finds the project in the workspace and packages it as a
 * shared package into a freshly emptied temporary export directory. It then hands that export to a
 * Publisher that uses the private resolver, and finally deletes the temporary directory. A null
 * artifact, or an artifact of any other type, is left untouched.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Packaging;
import zero.cli.tasks.PackagingType;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * realize the copy of a publication.
 * 
 */
public class CopyProjectArtifactCallable implements ToolCallable
{

    private List<String> excludes;

    private final static String CLASS_NAME = CopyProjectArtifactCallable.class.getCanonicalName();

    private final static Logger log = Logger.getLogger(CLASS_NAME);

    @Override
    public void invoke(ToolsContext toolsContext) throws CliException
    {

        final String sourceMethod = "invoke";
        try
        {

            Artifact artifact = toolsContext.getIvyArtifact();

            File tmpDir = null;

            // Only artifacts of type project are handled; for every other artifact invoke returns
            // without doing anything.
            if (artifact != null && artifact.getType().equals("project"))
            {

                try
                {

                    String projectName = artifact.getModuleRevisionId().getName();

                    ZeroWorkspace workspace = ZeroWorkspace.getWorkspace("zero.workspace");

                    // A missing workspace and a missing project raise the same message, which
                    // names the project. tmpDir is still null at that point, so the finally block
                    // deletes nothing.
                    if (workspace == null)
                    {
                        throw new CliException(Messages.getString("ProjectArtifactCallable.couldNotFindModule", projectName));
                    }

                    ZeroProject project = workspace.getProject(projectName);

                    if (project == null)
                    {
                        throw new CliException(Messages.getString("ProjectArtifactCallable.couldNotFindModule", projectName));
                    }

                    /*
                     * invoke the publish action and export to the local repo
                     */
                    Repository repository = toolsContext.getRepository();

                    tmpDir = ToolsUtils.getTempDir();

                    // The temporary directory is emptied before use, so content from an earlier
                    // export cannot end up in this publication.
                    if (tmpDir.exists())
                    {
                        ToolsUtils.deleteDir(tmpDir);
                    }

                    File exportDir = new File(tmpDir, "export");
                    ToolsUtils.mkdirs(exportDir);

                    File ivyFile = project.getIvyFile();

                    // Packaging runs against a repository rooted at the project's own directory,
                    // while the publisher below uses the repository from the context.
                    Repository packageRepository = new Repository(repository.getZerohome(), project.getRootDir());
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Package the module {0}", new Object[]
                    { project.getModule() });

                    Packaging packaging = new Packaging(packageRepository);
                    packaging.setType(PackagingType.shared);
                    packaging.setExportDir(exportDir);

                    packaging.execute();

                    Publisher publisher = new Publisher();
                    publisher.setExportDir(exportDir);
                    // The private resolver, together with the context's private repository
                    // directory, sends the published module to the private repository.
                    // expandModule false is handed to the publisher as it stands.
                    publisher.setResolverName("private");
                    publisher.setRepository(toolsContext.getRepository());
                    publisher.setIvyFile(ivyFile);
                    publisher.setAppName(project.getModule());
                    publisher.setLocalRepositoryDir(toolsContext.getPrivateRepositoryDir());
                    publisher.setExpandModule(false);

                    publisher.publish();

                }
                finally
                {
                    // This runs after both success and failure, so the export directory does not
                    // linger. It deletes the same directory that getTempDir returned above.
                    if (tmpDir != null)
                    {
                        ToolsUtils.deleteDir(tmpDir);
                    }

                }

            }

        }
        catch (ResolveException ex)
        {
            // ResolveException and TimeOutException are wrapped in CliException, and only the
            // timeout is also logged at SEVERE. A CliException thrown by the lookups, packaging or
            // publishing passes through unchanged.
            throw new CliException(ex);
        }
        catch (TimeOutException ex)
        {
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
            throw new CliException(ex);
        }

    }

    public List<String> getExcludes()
    {
        return excludes;
    }

    public void setExcludes(List<String> excludes)
    {
        this.excludes = excludes;
    }
}
