/*
 * Answers every HTTP method with a 404 that names /request/path, logging the path at FINE first.
 */
package zero.core.fileserver;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.views.ErrorPage;

/**
 * Returns a file not found error if a file does not exist
 * 
 */
public class FileNotFoundHandler {
	private static final String CLASS_NAME = FileNotFoundHandler.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.core.fileserver.messages");

	public void onGET() {
		handle("onGET");
	}

	public void onPOST() {
		// The POST, PUT and DELETE handlers all pass "onGET", so their log entries carry that
		// method name.
		handle("onGET");
	}

	public void onPUT() {
		handle("onGET");
	}

	public void onDELETE() {
		handle("onGET");
	}

	private void handle(String method) {
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME,
					method, "File not found {0}", new Object[] { GlobalContext.zget("/request/path") });
		}
		// No extra headers are passed.
		ErrorPage.send(404, null, "File not found:  " + GlobalContext.zget("/request/path"));
	}
}
