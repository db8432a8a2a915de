/*
 * Each of the five operations passes the ParsedURI, and any new value, unchanged to the stored
 * Command and returns whatever that command returns, so the Command itself interprets the value
 * path.
 */
package zero.core.context.types;

import zero.core.context.types.commands.Command;
import zero.core.context.uri.ParsedURI;

public class CommandTypeHandler implements TypeHandler<Command>
{
	public <V> V get(ParsedURI parsedUri, Command storedCommand)
	{
		return storedCommand.get(parsedUri);
	}

	public <V, X> V put(ParsedURI parsedUri, X newValue, Command storedCommand)
	{
		return storedCommand.put(parsedUri, newValue);
	}

	public <V, X> V post(ParsedURI parsedUri, X newValue, Command storedCommand)
	{
		return storedCommand.post(parsedUri, newValue);
	}

	public <V> V delete(ParsedURI parsedUri, Command storedCommand)
	{
		return storedCommand.delete(parsedUri);
	}

	public <V> V dump(ParsedURI parsedUri, Command storedCommand)
	{
		return storedCommand.dump(parsedUri);
	}
}
