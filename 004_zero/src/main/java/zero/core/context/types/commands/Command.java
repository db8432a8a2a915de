/*
 * Commands addressed by parsed uri. Operation constant names are matched by toString against value
 * paths, so renaming a constant changes which path matches.
 */
package zero.core.context.types.commands;

import zero.core.context.uri.ParsedURI;

public interface Command {

	public enum Operation {
		invalidate, lock, unlock, save, stop
	};

	public <V> V get(ParsedURI parsedUri);

	public <V, X> V put(ParsedURI parsedUri, X newValue);

	public <V, X> V post(ParsedURI parsedUri, X newValue);

	public <V> V delete(ParsedURI parsedUri);

	public <V> V dump(ParsedURI parsedUri);

}
