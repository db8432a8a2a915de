package zero.cli.tasks.peers;

import java.util.List;

/**
 * Finds the projects of a workspace, looked up by module name as read from each ivy.xml.
 */
public interface ZeroWorkspace {

	/**
	 * Get a list of projects from the workspace which are applicable for
	 * compilation
	 * 
	 * @return
	 */
	List<ZeroProject> getProjects();

	/**
	 * Get the project
	 * 
	 * @param moduleName
	 * @return
	 */
	ZeroProject getProject(String moduleName);
}
