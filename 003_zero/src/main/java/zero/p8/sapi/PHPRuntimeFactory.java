/*
 * Tracks which runtime is active for each request and whether the script set a response status,
 * and keeps idle runtimes for reuse. The request ID string keys a synchronized map of
 * RuntimeManagerContext entries. PHPInterpreter sets an entry in initRuntime and restores or
 * removes it in terminateRuntime. Idle runtimes sit in a per-thread stack, so a runtime released
 * on one thread is reused only on that thread.
 */
package zero.p8.sapi;

import com.ibm.phpj.sapi.RuntimeManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class PHPRuntimeFactory {
	private final static String CLASS_NAME = PHPRuntimeFactory.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.p8.sapi.messages");
	/**
	 * Wrapped so that each single call on it is synchronized across threads.
	 */
	private static Map<String, RuntimeManagerContext> activeRuntimeMap = Collections.synchronizedMap(new HashMap<String, RuntimeManagerContext>());
	/**
	 * Each thread's own Vector of idle runtimes, created on that thread's first release.
	 */
	private static ThreadLocal tlocal = new ThreadLocal<Vector<RuntimeManager>>();
	private static Map<Long, Vector<RuntimeManager>> idleRuntimePool = new HashMap<Long, Vector<RuntimeManager>>();
	
	public static String getRequestId() {
		// Address, remote port and server port, each port after a ':'.
		StringBuilder requestBuilder = new StringBuilder( (String) GlobalContext.zget("/request/remoteAddress"));
		Integer remotePort = (Integer) GlobalContext.zget("/request/remotePort");
		requestBuilder.append(':');
		requestBuilder.append(remotePort);
		Integer serverPort = (Integer) GlobalContext.zget("/request/serverPort");
		requestBuilder.append(':');
		requestBuilder.append(serverPort);
		return requestBuilder.toString();		
	}
		
	static public RuntimeManager getActiveRuntime(String requestId) {
		RuntimeManager runtimeManager = null;
		if (activeRuntimeMap.containsKey(requestId)) {
			runtimeManager = activeRuntimeMap.get(requestId).runtimeManager;
		}
		return runtimeManager;
	}

	/**
	 * Updating an existing entry keeps its statusSet flag; only a new entry starts with false.
	 */
	public static void setActiveRuntime(String requestId, RuntimeManager runtimeManager) {
		if (activeRuntimeMap.containsKey(requestId)) {
			activeRuntimeMap.get(requestId).runtimeManager = runtimeManager;
		} else {
			activeRuntimeMap.put(requestId, new RuntimeManagerContext(runtimeManager, false));
		}
	}
	
	static public void removeActiveRuntime(String requestId) {
		activeRuntimeMap.remove(requestId);
	}
	
	static public boolean isResponseStatusSet(String requestId) {
		// Expects an entry for requestId; PHPInterpreter calls this only while its runtime is
		// registered.
		return activeRuntimeMap.get(requestId).statusSet;		
	}

	public static void setResponseStatus() {
		// The request ID comes from the current request's global context, so this marks the entry
		// of whichever request is being served.
		String requestId = getRequestId();
		if (activeRuntimeMap.containsKey(requestId)) {
			activeRuntimeMap.get(requestId).statusSet = true;
		} else {
			logger.logp(Level.SEVERE, CLASS_NAME, "setResponseStatus", "NO_CONTEXT_FOR_REQUEST");
		}
	}

	public static RuntimeManager getFreeRuntime() {
		long threadId = Thread.currentThread().getId();
		Vector<RuntimeManager> bucket =  (Vector<RuntimeManager>) tlocal.get();
		if (bucket != null && !bucket.isEmpty()) {
			// Takes the runtime released most recently, last in, first out.
			RuntimeManager mgr = bucket.remove( bucket.size() - 1 );
			logger.logp(Level.FINE, CLASS_NAME, "getFreeRuntime", "Got a free runtime for thread:" + threadId + " manager:" + mgr);
			return mgr;
		}
		logger.logp(Level.FINE, CLASS_NAME, "getFreeRuntime", "No free runtime for thread:" + threadId);
		return null;
	}
	
	public static void releaseRuntime( com.ibm.phpj.sapi.RuntimeManager runtimeManager) {
		long threadId = Thread.currentThread().getId();
		logger.logp(Level.FINE, CLASS_NAME, "releaseRuntime", "Releasing runtime for thread " + threadId + " runtime " + runtimeManager);
		Vector<RuntimeManager> bucket = null;
		bucket = (Vector<RuntimeManager>) tlocal.get();
		// The first release on a thread creates that thread's stack.
		if (bucket == null) {
			bucket = new Vector<RuntimeManager>();
			tlocal.set(bucket);
		}
		bucket.add(runtimeManager);	
	}
}
