package zero.core.selector;

/**
 * Simply selector - parse the template, simply.
 * <p>
 * This class will use the default implementation of selectors - that is to say URIPattern.
 * 
 * @understands simply creating regular expressions from simple patterns
 * @see URIPattern for the class returned
 */
public class SimpleSelector
{
	/**
	 * Match a URI given a template
	 * 
	 * @param uri
	 *            Unparsed URI string
	 * @param pattern
	 *            Pattern to match the URI
	 * @return The result of the match
	 */
	public static ResultTuple match(final String uri, final URIPattern pattern)
	{
		return pattern.match(uri);
	}

	/**
	 * Parse a selector template string into a URIPattern
	 * 
	 * @param template
	 *            The template that is to be used
	 * @return A URIPattern that has been compiled from the template
	 */
	public static URIPattern parse(final String template)
	{
		// A fresh Parser each time, since a Parser accumulates parameter names; each call compiles
		// a new Pattern, so reuse the result.
		final Parser p = new Parser(template);
		return p.parse();
	}
}
