/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

import com.caucho.quercus.env.Env;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/** PHP errors raised by the host: the message is the key's text in the given bundle, or the runtime's own. */
public class ErrorService {
	private static final Logger LOGGER = Logger.getLogger(ErrorService.class.getName());
	private static final ResourceBundle OWN = ResourceBundle.getBundle("com.ibm.phpj.xapi.messages");
	private final RuntimeServices services;

	ErrorService(RuntimeServices services) { this.services = services; }

	public boolean isDisplayErrors() {
		return services.getConfigurationService().getBoolean("display_errors");
	}

	public void raiseError(XAPIErrorType type, ResourceBundle bundle, String key, Object[] args) {
		ResourceBundle b = bundle == null ? OWN : bundle;
		String message = b.containsKey(key) ? MessageFormat.format(b.getString(key), args == null ? new Object[0] : args) : key;
		Env env = services.getEnv();
		if (env == null) {
			LOGGER.warning(message);
		} else if (type == XAPIErrorType.Notice) {
			env.notice(message);
		} else if (type == XAPIErrorType.Error) {
			env.error(message);
		} else {
			env.warning(message);
		}
	}
}
