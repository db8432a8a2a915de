/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.sapi;

public class FileLoadingStrategy {
	private String includePaths;
	private String currentWorkingDirectory;

	FileLoadingStrategy(String includePaths) {
		this.includePaths = includePaths;
	}

	public String getIncludePaths() { return includePaths; }

	public void setIncludePaths(String includePaths) { this.includePaths = includePaths; }

	public String getCurrentWorkingDirectory() { return currentWorkingDirectory; }

	public void setCurrentWorkingDirectory(String directory) { this.currentWorkingDirectory = directory; }
}
