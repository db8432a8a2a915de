/*
 * Fills MessageFormat placeholders such as {0} in message with args.
 */
package zero.cli.tasks;

import java.text.MessageFormat;

public class MessagesUtils {

	protected static String bind(String message, Object[] args) {
		return MessageFormat.format(message, args);
	}
}
