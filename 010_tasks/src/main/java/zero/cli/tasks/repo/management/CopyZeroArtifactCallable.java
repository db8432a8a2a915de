/*
 * Copies the context's artifact from the local repository into the private repository's zip area
 * through the inherited copyFromRepository, which receives the Ivy artifact, both repository
 * directories and the type "zip". Artifacts whose canonical path does not end in ".zip" are
 * skipped without error.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;

/**
 * Class to copy a zip artifact from the local repository 
 * to the type zip directory in the private repository.
 * 
 *
 */
public class CopyZeroArtifactCallable extends CopyArtifact implements ToolCallable {

	@Override
	public void invoke(ToolsContext toolsContext) throws CliException {
		File artifact = null;
		try {
			artifact = toolsContext.getArtifact();
			String artifactPath = artifact.getCanonicalPath(); 
			if(artifactPath.endsWith(".zip")) {
				Artifact ivyArtifact = toolsContext.getIvyArtifact();
				File localRepoDir = toolsContext.getLocalRepositoryDir();
				File privateRepoDir = toolsContext.getPrivateRepositoryDir();
				copyFromRepository(ivyArtifact, localRepoDir, privateRepoDir, "zip", toolsContext);
			}
		} catch(IOException e) {
			// I/O failures, including the one that resolving the canonical path can raise, reach
			// callers as CliException.
			throw new CliException(e);
		}
		
	}

}
