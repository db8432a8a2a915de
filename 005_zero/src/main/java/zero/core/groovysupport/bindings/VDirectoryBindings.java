/*
 * Gives scripts getVFile and listFiles, MethodClosures that forward to VDirectory to resolve a
 * virtual path to a file or to list the files under a virtual URI.
 */
package zero.core.groovysupport.bindings;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.utils.VDirectory;

public class VDirectoryBindings implements BindingHandler {
	@SuppressWarnings("unchecked")
	@Override
	public void addVariables(Map<String, Object> variables) {
		variables.put("getVFile", new MethodClosure(this, "getVFile")); //$NON-NLS-1$ //$NON-NLS-2$
		variables.put("listFiles", new MethodClosure(this, "listFiles"));
	}

	/**
	 * Both arguments are required, since no single-argument overload is bound here.
	 */
	public File getVFile(String virtualizedFilePath, List<String> extensions) {
		return VDirectory.getVFile(virtualizedFilePath, extensions);
	}

	public List<File> listFiles(String virtualizedUri) {
		return VDirectory.listFiles(virtualizedUri);
	}
}
