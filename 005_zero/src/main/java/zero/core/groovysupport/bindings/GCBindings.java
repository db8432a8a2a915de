/*
 * Exposes GlobalContext to scripts as a BindingHandler. Each context root, such as /request, /app,
 * /config or /user, is bound as a PropertyClosure that returns a new GCAccessor for that path, so
 * a binding resolves it only when the script reads the name. The z-prefixed names are
 * MethodClosures onto this object's methods, which forward their arguments unchanged to the
 * GlobalContext methods of the same name.
 */
package zero.core.groovysupport.bindings;

import java.util.List;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.GCAccessor;
import zero.core.groovysupport.PropertyClosure;

public class GCBindings implements BindingHandler {

	@SuppressWarnings("unchecked")
	@Override
	public void addVariables(Map<String, Object> variables) {
		// A fresh GCAccessor is built on each call. In a cacheable GroovySupportBinding, the first
		// result replaces the closure, so later reads in that binding reuse the same accessor.
		variables.put("request", new PropertyClosure(this) { //$NON-NLS-1$
			@Override
			protected Object doCall() {
				return new GCAccessor("/request");
			}
		});		
		variables.put("headers", new PropertyClosure(this) { //$NON-NLS-1$
			@Override
			protected Object doCall() {
				return new GCAccessor("/request/headers");
			}
		});		
		variables.put("app", new PropertyClosure(this) { //$NON-NLS-1$
			@Override
			protected Object doCall() {
				return new GCAccessor("/app");
			}
		});
		variables.put("config", new PropertyClosure(this) { //$NON-NLS-1$
			@Override
			protected Object doCall() {
				return new GCAccessor("/config");
			}
		});
		variables.put("event", new PropertyClosure(this) { //$NON-NLS-1$
			@Override
			protected Object doCall() {
				return new GCAccessor("/event");
			}
		});
		variables.put("user", new PropertyClosure(this) { //$NON-NLS-1$
			@Override
			protected Object doCall() {
				return new GCAccessor("/user");
			}
		});
		variables.put("tmp", new PropertyClosure(this) { //$NON-NLS-1$
			@Override
			protected Object doCall() {
				return new GCAccessor("/tmp");
			}
		});
		variables.put("storage", new PropertyClosure(this) { //$NON-NLS-1$
			@Override
			protected Object doCall() {
				return new GCAccessor("/storage");
			}
		});
		// Each MethodClosure dispatches by name to this instance. As a result, both overloads of
		// zget, zdelete, zlist and zlistAll are reachable from one variable, and the arguments
		// given pick the overload.
		variables.put("zget", new MethodClosure(this, "zget")); //$NON-NLS-1$ //$NON-NLS-2$
		variables.put("zput", new MethodClosure(this, "zput")); //$NON-NLS-1$ //$NON-NLS-2$
		variables.put("zputs", new MethodClosure(this, "zputs")); //$NON-NLS-1$ //$NON-NLS-2$
		variables.put("zpost", new MethodClosure(this, "zpost")); //$NON-NLS-1$ //$NON-NLS-2$
		variables.put("zdelete", new MethodClosure(this, "zdelete"));  //$NON-NLS-1$ //$NON-NLS-2$
		
		variables.put("zlist", new MethodClosure(this, "zlist")); //$NON-NLS-1$ //$NON-NLS-2$
		variables.put("zlistAll", new MethodClosure(this, "zlistAll")); //$NON-NLS-1$ //$NON-NLS-2$
		
		variables.put("zcontains", new MethodClosure(this, "zcontains")); //$NON-NLS-1$ //$NON-NLS-2$
		variables.put("zdump", new MethodClosure(this, "zdump")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * The cast to T is unchecked, so no type check happens inside this method.
	 */
	@SuppressWarnings("unchecked")
	public <T>T zget(String uri) { return (T)GlobalContext.zget(uri); }
	/**
	 * The default value is passed on with the uri, and GlobalContext decides what comes back when
	 * the node is missing.
	 */
	@SuppressWarnings("unchecked")
	public <T>T zget(String uri, T defaultValue) { return (T)GlobalContext.zget(uri, defaultValue); }
	public <V>boolean zput(String uri, V value) { return GlobalContext.zput(uri, value); }
	public Map<String, Object> zputs(String uriPrefix, Map<String, Object> payload) { return GlobalContext.zputs(uriPrefix, payload); }
	public <V>boolean zpost(String uri, V value) { return GlobalContext.zpost(uri, value); }
	public boolean zdelete(String uri) { return GlobalContext.zdelete(uri); }
	/**
	 * The boolean flags here and in the zlist and zlistAll overloads pass straight through, and
	 * GlobalContext defines their meaning.
	 */
	public boolean zdelete(String uri, boolean children) { return GlobalContext.zdelete(uri, children); }
	
	public List<String> zlist(String uri) { return GlobalContext.zlist(uri); }
	public List<String> zlist(String uri, boolean includeuri) { return GlobalContext.zlist(uri, includeuri); }
	public List<String> zlistAll(String uri) { return GlobalContext.zlistAll(uri); }
	public List<String> zlistAll(String uri, boolean includeuri) { return GlobalContext.zlistAll(uri, includeuri); }
	
	public boolean zcontains(String uri) { return GlobalContext.zcontains(uri); }
	public String zdump(String uri) { return GlobalContext.zdump(uri); }
}
