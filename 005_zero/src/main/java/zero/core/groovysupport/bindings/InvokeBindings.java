/*
 * Lets scripts render another template into a string, or run a method of another Groovy script,
 * both through GroovySupport.
 */
package zero.core.groovysupport.bindings;

import groovy.lang.Writable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.GroovySupport;
import zero.core.utils.VDirectory;

public class InvokeBindings implements BindingHandler {
	@SuppressWarnings("unchecked")
	@Override
	public void addVariables(Map<String, Object> variables) {
		variables.put("invokeTemplate", new MethodClosure(this, "invokeTemplate")); //$NON-NLS-1$
		variables.put("invokeScript", new MethodClosure(this, "invokeScript")); //$NON-NLS-1$
		variables.put("invokeMethod", new MethodClosure(this, "invokeMethod")); //$NON-NLS-1$
	}
	
	public String invokeTemplate(String templatePath) throws FileNotFoundException, IOException {	
		StringBuffer completePath = new StringBuffer();
		completePath.append("app/views"); //$NON-NLS-1$
		// Template paths resolve under app/views, and a slash is added only when the path lacks
		// one, so a/b.gt and /a/b.gt both give app/views/a/b.gt. An empty path makes charAt throw
		// StringIndexOutOfBoundsException.
		if(templatePath.charAt(0) != '/') {
			completePath.append('/');
		}
		completePath.append(templatePath);
		File templateFile = VDirectory.getVFile(completePath.toString());
		Writable content = GroovySupport.invokeTemplate(templateFile);		
		// The template is written into a StringWriter and its text is returned, rather than being
		// written to the response.
		StringWriter stringWriter= new StringWriter();
		return content.writeTo(stringWriter).toString();
	}	
	
	public Object invokeScript(String className) throws FileNotFoundException, NoSuchMethodException {
		return invokeMethod(className, "run", null); //$NON-NLS-1$
	}
	
	public Object invokeMethod(String className, String methodName, Object[] args) throws FileNotFoundException, NoSuchMethodException {
		// accepts either a ".groovy" path or a dotted class name
		File scriptFile;
		if(className.endsWith(".groovy")) { //$NON-NLS-1$
			scriptFile = new File(className);
		}
		else {
			// A dotted name maps to a relative path, so a.b.C becomes a/b/C.groovy. A name already
			// ending in .groovy is used as given.
			String fileName = className.replace('.', '/') + ".groovy"; //$NON-NLS-1$
			scriptFile = new File(fileName);
		}
		return GroovySupport.invokeMethod(scriptFile, methodName, null, args);
	}
	
}
