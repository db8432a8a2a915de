/*
 * Base class for scripts whose print and println calls write to the request writer from
 * GlobalContext when a /request node exists, or else to standard output, flushing after each call.
 */
package zero.core.groovysupport;

import groovy.lang.Script;

import java.io.PrintWriter;

import zero.core.context.GlobalContext;

public abstract class ScriptSupport extends Script {
	final static String CLASS_NAME = ScriptSupport.class.getCanonicalName();
    
	private PrintWriter writer;
	
	/**
	 * The writer is chosen once, at construction, so a script instance keeps that writer for its
	 * whole life.
	 */
	public ScriptSupport() {
		// use the request writer when running inside a request
		if(GlobalContext.zcontains("/request")) {			 //$NON-NLS-1$
			writer = (PrintWriter)GlobalContext.zget("/request/writer"); //$NON-NLS-1$
		}
		else {
			writer = new PrintWriter(System.out);
		}
	}
    
    public void println() {
		writer.println(""); //$NON-NLS-1$
		writer.flush();
	}
	
	public void println(Object o) {
		writer.println(o);
		writer.flush();
	}
	
	public void print(Object o) {
		writer.print(o);
		writer.flush();
	}
}
