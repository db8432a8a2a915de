/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.session;

import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.types.XAPIString;

/** A PHP session save handler, chosen by the ini setting session.save_handler. */
public interface SessionHandler {
	String getHandlerName();

	void initSessionHandler(RuntimeServices runtimeServices);

	boolean startSession();

	void endSession();

	boolean destroySession();

	boolean setSessionId(String sessionId);

	boolean generateSessionId();

	XAPIString readSession();

	void writeSession(XAPIString session);

	void gcSessions(int gcMaxLifetime);
}
