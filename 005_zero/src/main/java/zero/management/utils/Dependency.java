package zero.management.utils;

import java.io.File;

/**
 * This class represents a specific Dependency and its expanded directory.
 */
public class Dependency {
	/**
	 * Both fields are set once in the constructor and never changed afterwards.
	 */
	private String name;
	private File expandedDir;

	public Dependency(String name, File expandedDir) {
		this.name = name;
		this.expandedDir = expandedDir;
	}

	public String getName() {
		return this.name;
	}

	public File getExpandedDir() {
		return this.expandedDir;
	}
}
