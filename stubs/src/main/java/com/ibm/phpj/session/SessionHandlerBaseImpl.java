/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.session;

import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.types.XAPIString;

public abstract class SessionHandlerBaseImpl implements SessionHandler {
	private final String name;
	private RuntimeServices runtimeServices;
	private String sessionId;

	public SessionHandlerBaseImpl(String name) { this.name = name; }

	public String getHandlerName() { return name; }

	public void initSessionHandler(RuntimeServices runtimeServices) { this.runtimeServices = runtimeServices; }

	public RuntimeServices getRuntimeServices() { return runtimeServices; }

	public String getSessionId() { return sessionId; }

	public boolean setSessionId(String sessionId) {
		this.sessionId = sessionId;
		return true;
	}

	public void resetSessionHandler() { sessionId = null; }

	public abstract boolean startSession();

	public abstract void endSession();

	public abstract boolean destroySession();

	public abstract boolean generateSessionId();

	public abstract XAPIString readSession();

	public abstract void writeSession(XAPIString session);

	public abstract void gcSessions(int gcMaxLifetime);
}
