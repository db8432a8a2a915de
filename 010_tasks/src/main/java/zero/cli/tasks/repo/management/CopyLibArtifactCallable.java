/*
 * When the context's artifact file has a canonical path ending in .jar, passes its Ivy artifact
 * and the local and private repository directories to the inherited copyFromRepository with type
 * "jar"; any other file is left alone.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;

public class CopyLibArtifactCallable extends CopyArtifact implements ToolCallable {



	/* (non-Javadoc)
	 * @see zero.cli.tasks.ToolCallable#invoke(zero.cli.tasks.ToolsContext)
	 */
	public void invoke(ToolsContext toolsContext) throws CliException {

		File artifact = toolsContext.getArtifact();
		try {
			// An IOException from resolving the path or from the copy is rethrown wrapped in a
			// CliException.
			String path = artifact.getCanonicalPath();

			// The check is case-sensitive, so a name ending in .JAR is skipped.
			if (path.endsWith(".jar")) {
				Artifact ivyArtifact = toolsContext.getIvyArtifact();
				File localRepo = toolsContext.getLocalRepositoryDir();
				File privateRepo = toolsContext.getPrivateRepositoryDir();
				copyFromRepository(ivyArtifact, localRepo, privateRepo, "jar", toolsContext);
			}
		} catch (IOException ex) {
			throw new CliException(ex);
		}
	}

}
