/*
 * Accepts a post of boolean true to the save or invalidate value path and does nothing else with
 * it; any other path, or any value other than true, throws. It holds no handler, so it only
 * validates the request.
 */
package zero.core.context.types.commands;

import java.io.Serializable;

import zero.core.context.uri.ParsedURI;

public class UserZoneCommand extends BaseCommandImpl implements Serializable {

	private static final long serialVersionUID = 465612144069574372L;

	@SuppressWarnings("unchecked")
	public <V,X> V post(ParsedURI parsedUri, X newValue) {
		if (newValue instanceof Boolean && (Boolean) newValue) {
			if (parsedUri.getValuePath().equals(Operation.save.toString())
					|| parsedUri.getValuePath().equals(Operation.invalidate.toString())) {
				//do nothing
			} else {
				throw new RuntimeException("Unrecognized command: " + parsedUri.getValuePath());
			}
		} else {
			throw new IllegalArgumentException("The only value that can be posted to a user zone command is the boolean true");
		}
		return (V) this;
	}

}
