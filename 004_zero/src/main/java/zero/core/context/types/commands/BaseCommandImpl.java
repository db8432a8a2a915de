/*
 * Base Command whose get logs the request and returns its own class name whatever the uri. Its
 * put, post and delete always throw UpdateDeniedException, and its dump defers to get.
 */
package zero.core.context.types.commands;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.UpdateDeniedException;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;

public class BaseCommandImpl implements Command {

	private static final String CLASS_NAME = BaseCommandImpl.class
			.getCanonicalName();

	private static Logger logger = Logger.getLogger(CLASS_NAME);

	public <V> V get(ParsedURI parsedUri) {
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "get",
					"Ignoring get of " + parsedUri.toString());
		}
		return (V) BaseCommandImpl.class.getName();
	}

	public <V, X> V post(ParsedURI parsedUri, X newValue) {
		throw new UpdateDeniedException(
				"Default command implementation does not allow post.");
	}

	public <V, X> V put(ParsedURI parsedUri, X newValue) {
		throw new UpdateDeniedException(
				"Default command implementation does not allow put.");
	}

	public <V> V delete(ParsedURI parsedUri) {
		throw new UpdateDeniedException(
				"Default command implementation does not allow delete.");
	}

	public <V> V dump(ParsedURI parsedUri) {
		// Because dump calls get, a subclass that overrides get also changes dump, unless it
		// overrides dump as well, as DeferredInitCommand does.
		return get(parsedUri);
	}

}
