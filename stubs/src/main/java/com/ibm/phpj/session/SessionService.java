/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.session;

import com.caucho.quercus.env.BooleanValue;
import com.caucho.quercus.env.Env;
import com.caucho.quercus.env.SessionCallback;
import com.caucho.quercus.env.Value;
import com.caucho.quercus.function.AbstractFunction;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.types.Values;
import com.ibm.phpj.xapi.types.XAPIString;

import java.util.HashMap;
import java.util.Map;

/**
 * The session handlers of a runtime. The one named by session.save_handler keeps the data of
 * session_start(): the engine calls it to open, read, write, destroy and close the session.
 */
public class SessionService {
	private final RuntimeServices services;
	private final Map<String, SessionHandler> handlers = new HashMap<String, SessionHandler>();
	private boolean bound;

	public SessionService(RuntimeServices services) { this.services = services; }

	public SessionHandler getHandler(String name) { return handlers.get(name); }

	public void registerHandler(SessionHandler handler) { handlers.put(handler.getHandlerName(), handler); }

	public SessionConfiguration getSessionConfiguration() { return new SessionConfiguration(services.getConfigurationService()); }

	/** True while a registered handler keeps the session of the script run. */
	public boolean isBound() { return bound; }

	public void bind(Env env) {
		final SessionHandler h = handlers.get(getSessionConfiguration().getSaveHandler());
		bound = h != null;
		if (h == null) return;
		env.setSessionCallback(new SessionCallback(
				new Call() { Value run(Value[] a) { return BooleanValue.create(h.startSession()); } },
				new Call() { Value run(Value[] a) { h.endSession(); return BooleanValue.TRUE; } },
				new Call() { Value run(Value[] a) { XAPIString s = h.readSession(); return s == null ? Values.string("") : s.toValue(); } },
				new Call() { Value run(Value[] a) { h.writeSession(new XAPIString(a[1].toStringValue())); return BooleanValue.TRUE; } },
				new Call() { Value run(Value[] a) { return BooleanValue.create(h.destroySession()); } },
				new Call() { Value run(Value[] a) { h.gcSessions(a.length > 0 ? (int) a[0].toLong() : 0); return BooleanValue.TRUE; } }));
	}

	private abstract static class Call extends AbstractFunction {
		abstract Value run(Value[] args);

		public Value call(Env env, Value[] args) { return run(args); }
	}
}
