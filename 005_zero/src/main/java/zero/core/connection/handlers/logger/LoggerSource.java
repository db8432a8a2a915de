/*
 * Supplies the message map that a logger handler logs for one phase.
 */
package zero.core.connection.handlers.logger;

import java.util.Map;

import zero.core.connection.ConnectionException;

public interface LoggerSource {

	public Map<String, Object> getMessage(AbstractLoggerHandler.Phase phase) throws ConnectionException;

}
