package zero.cli.tasks.peers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the projects of a workspace, looked up by module name as read from each ivy.xml.
 */
public abstract class ZeroWorkspace {

	private static final Map<String, ZeroWorkspace> workspaces = new HashMap<String, ZeroWorkspace>();

	public static synchronized ZeroWorkspace getWorkspace(String name) {
		return workspaces.get(name);
	}

	public static synchronized void putWorkspace(String name, ZeroWorkspace workspace) {
		workspaces.put(name, workspace);
	}

	public static synchronized ZeroWorkspace deleteWorkspace(String name) {
		return workspaces.remove(name);
	}

	/**
	 * Get a list of projects from the workspace which are applicable for
	 * compilation
	 * 
	 * @return
	 */
	public abstract List<ZeroProject> getProjects();

	/**
	 * Get the project
	 * 
	 * @param moduleName
	 * @return
	 */
	public abstract ZeroProject getProject(String moduleName);
}
