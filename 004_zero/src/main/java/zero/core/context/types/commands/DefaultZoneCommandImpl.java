/*
 * Maps a posted value path onto the owning zone handler. Once the posted value is Boolean true,
 * invalidate, lock, unlock and save each call the handler method of the same name, and post
 * returns this.
 */
package zero.core.context.types.commands;

import java.io.Serializable;

import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.support.DefaultZoneHandlerImpl;

public class DefaultZoneCommandImpl extends BaseCommandImpl implements
		Serializable {

	private static final long serialVersionUID = 8855370292014126398L;

	/**
	 * Transient, so Java serialization skips it and a deserialized instance holds null until it is
	 * reassigned.
	 */
	protected transient DefaultZoneHandlerImpl _handler = null;

	public DefaultZoneCommandImpl(DefaultZoneHandlerImpl handler) {
		_handler = handler;
	}

	@Override
	public <V, X> V post(ParsedURI parsedUri, X newValue) {

		// newValue must be Boolean.TRUE (just true)
		// Handle a few commands:

		if ((newValue instanceof Boolean) && (((Boolean) newValue).booleanValue() == true)) {
			// The value check runs first, so posting Boolean.FALSE or the string "true" throws
			// IllegalArgumentException whatever the path. With true posted, a null value path (a
			// uri without '#') throws NullPointerException here.
			if (parsedUri.getValuePath().equals(
					Command.Operation.invalidate.toString())) {
				_handler.invalidate();
			} else if (parsedUri.getValuePath().equals(
					Command.Operation.lock.toString())) {
				_handler.lock();
			} else if (parsedUri.getValuePath().equals(
					Command.Operation.unlock.toString())) {
				_handler.unlock();
			} else if (parsedUri.getValuePath().equals(
					Command.Operation.save.toString())) {
				_handler.save();
			} else {
				// Includes "stop", which is an Operation but is not handled here.
				throw new RuntimeException("Unrecognized command: "
						+ parsedUri.getValuePath());
			}
		} else {
			throw new IllegalArgumentException(
					"The only value that can be posted to a DefaultZoneCommand is the boolean true");
		}

		return (V) this;
	}

}
