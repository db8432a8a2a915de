/*
 * Turns a post of boolean true into one of four actions on the persisting user zone handler given
 * at construction: save, invalidate, lock or unlock, chosen by the parsed URI's value path. Any
 * other value path throws a RuntimeException, and any value other than true throws
 * IllegalArgumentException before the handler is touched.
 */
package zero.core.context.types.commands;

import java.util.logging.Logger;

import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.PersistingUserZoneHandler;

public class PUserZoneCommand extends UserZoneCommand {

	private final static String CLASS_NAME = PUserZoneCommand.class.getCanonicalName();

	private static Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Transient, so this handler is not written out when the command itself is serialized.
	 */
	protected transient PersistingUserZoneHandler _handler = null;

	private static final long serialVersionUID = -6717076403486333142L;

	public PUserZoneCommand(PersistingUserZoneHandler _h) {
		_handler = _h;
	}

	@SuppressWarnings("unchecked")
	public <V, X> V post(ParsedURI parsedUri, X newValue) {

		// False, null and non-Boolean values all fail this test and reach the
		// IllegalArgumentException below.
		if(newValue instanceof Boolean && (Boolean)newValue) {
			if (parsedUri.getValuePath().equals(Operation.save.toString())) {
				_handler.save();
			} else if (parsedUri.getValuePath().equals(Operation.invalidate.toString())) {
				_handler.invalidate();
			} else if (parsedUri.getValuePath().equals(Operation.lock.toString())) {
				_handler.lock();
			} else if (parsedUri.getValuePath().equals(Operation.unlock.toString())) {
				_handler.unlock();
			} else {
				throw new RuntimeException("Unrecognized command: " + parsedUri.getValuePath());
			}
		} else {
			throw new IllegalArgumentException("The only value that can be posted to a user zone command is the boolean true");
		}

		// Returns the command itself, cast unchecked to whatever type the caller asked for.
		return (V) this;
	}

}
