/*
 * Resolves an Ivy artifact of type "project" against a workspace project and records classpath and
 * native directory entries for it in the shared ToolsContext. invoke reads the artifact from the
 * context and finds the workspace project by the module name. It stores a new ClasspathInfo in the
 * context's paths under the artifact name, then adds the built artifact file, the project's
 * classes directory and its lib archives. Any failure other than a CliException is wrapped in a
 * CliException.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.resolver.WorkspaceResolver;
import zero.cli.tasks.utils.ToolsUtils;

public class ProjectArtifactCallable implements ToolCallable
{
  private final static Logger log = Logger
                                      .getLogger (ProjectArtifactCallable.class
                                                                           .getName ());

  /*
   * (non-Javadoc)
   * 
   * @see
   * zero.cli.tasks.ToolCallable#invoke(zero.cli.tasks.ToolsContext)
   */
  @Override
  public void invoke (final ToolsContext toolsContext) throws CliException
  {
    try
    {
      Artifact artifact = toolsContext.getIvyArtifact ();
      // An absent artifact, or one of any other type, returns at once and leaves the context
      // unchanged.
      if (artifact == null || !artifact.getType ().equals ("project")) { return; }// Not
                                                                                   // of
                                                                                   // interest
      {
        String projectName = artifact.getModuleRevisionId ().getName ();
        ZeroProject project = WorkspaceResolver
            .getZeroWorkspace ()
            .getProject (projectName);
        if (project == null)
        { // There was no workspace project to resolve against
          throw new CliException (Messages.getString (
              "ProjectArtifactCallable.couldNotFindModule", projectName));
        }
        // There is a workspace project. Hook it up to the graph
        File projectPath = new File (project.getRootDir ().getCanonicalPath ());
        ClasspathInfo info = new ClasspathInfo (projectPath,
            toolsContext.isIncluded (), ClasspathInfo.Type.project);
        // The info is keyed by the artifact name, not by the module name used for the workspace
        // lookup.
        toolsContext.getPaths ().put (artifact.getName (), info);
        {
          if (toolsContext.isIncluded ()) if (log.isLoggable (Level.FINE))
            log.log (Level.FINE, toolsContext.getAppName ()
                                     + " : Execute build for " + project.getOrg ()
                                     + ":" + project.getModule ());
        }
        // An IOException in this block is swallowed, so the artifact file and CLI entries are
        // skipped but the native directory step below still runs.
        try
        { // Add the built artifact path
          // The path is the root directory plus '.' plus the artifact extension, e.g. root /w/app
          // with extension "zip" gives /w/app.zip; whether that file exists is not checked.
          projectPath = new File (project.getRootDir ().getCanonicalPath () + '.'
              + artifact.getExt ());
          if (projectPath != null)
          {
            info.addClassPath (projectPath);
          }
          // Add the project CLI classes and lib jars
          addCliClasspathInfo (info, project.getRootDir ());
        } catch (IOException ex)
        {}
        final File zeroHome = toolsContext.getZeroHomeDir ();
        final File nativeDir = ToolsUtils.getNativeDir (zeroHome,
            project.getRootDir ());
        // A native directory is registered only if it exists on disk.
        if (nativeDir.exists ())
        {
          toolsContext.getNativeIncludeDirectories ().add (nativeDir);
        }
      }
    } catch (CliException ex)
    {
      // A CliException is rethrown as is, so it is not wrapped a second time by the generic catch
      // below.
      throw ex;
    } catch (Exception ex)
    {
      throw new CliException (ex);
    }
  }

  /**
   * Add the classes directory and lib jars of the project at the specified directory
   * @param rootDir A project base directory
   */
  public static void addCliClasspathInfo (final ClasspathInfo info,
      final File rootDir)
  {
    File classesDir = new File (rootDir, "classes");
    // The classes directory is added even if it does not exist; only the lib entries are filtered
    // for existence.
    info.addCliClassPath (classesDir); // The built classes
    File libDir = new File (rootDir, "lib");
    {
      List <String> extensions = new ArrayList <String> ();
      extensions.add (".jar");
      extensions.add (".zip");
      // A null result is treated as having no archives to add.
      final File[] jars = ToolsUtils.listFiles (libDir,
          new FileExtensionFilter (extensions));
      if (jars != null)
      {
        for (File jar : jars)
        {
          info.addCliClassPath (jar);
        }
      }
    }
  }

  /**
   * Accepts existing files whose names end with one of the given extensions
   */
  public static class FileExtensionFilter implements FileFilter
  {
    /**
     * If the list is null, accept rejects every file.
     */
    private List <String> extensions;

    /**
     * Sole constructor 
     */
    public FileExtensionFilter (final List <String> extensions)
    {
      this.extensions = extensions;
    }

    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept (final File pathname)
    {
      if (pathname.exists () && extensions != null)
      {
        for (String extension : extensions)
        {
          // The suffix match is case-sensitive, so "a.JAR" is not accepted for ".jar".
          if (pathname.getName ().endsWith (extension)) { return true; }
        }
      }
      return false;
    }
  }
}
