package zero.core.selector;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles an actual instance of a selector. This is essentially a wrapper around a
 * precompiled Java regualar expression. It makes a Matcher from the pattern, feeds the thing
 * against the URI pattern, and computes a result for the user.
 * 
 * @understands matching a template with a URI
 */
public class URIPattern
{
	/**
	 * The compiled Java regular expression
	 */
	private Pattern pattern;

	/**
	 * The parameter names, in the order of the groups of the regular expression
	 */
	private List<String> params;

	/**
	 * Prepate the pattern for class logging
	 */
	private static final String CLASS_NAME = URIPattern.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Constructor of a pattern
	 * 
	 * @param pattern
	 *            The compiled pattern - is must be a compiled Java regular expression
	 * @param params
	 *            Parameters of the pattern
	 */
	public URIPattern(final Pattern pattern, final List<String> params)
	{
		this.pattern = pattern;
		// The list is kept as given, not copied; its order must match the capturing groups of
		// pattern.
		this.params = params;
	}

	/**
	 * Get the pattern of this URI pattern.
	 * 
	 * @return The compiled regular expression
	 */
	public Pattern pattern()
	{
		return pattern;
	}

	/**
	 * Get the parameters of this URI pattern. These are in the order that matches the groups
	 * contained within the pattern.
	 * 
	 * @return The parameter names
	 */
	public List<String> params()
	{
		return params;
	}

	/**
	 * Checks if an input URI string matches this URI pattern and collects the matched parts.
	 * 
	 * @param uri
	 *            Unparsed URI - the whole string has to match the pattern
	 * @return An instance of ResultTuple that contains the full result of the pattern.
	 */
	public ResultTuple match(final String uri)
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, "match", "Matching : " + uri);
		}

		final ResultTuple tuple = new ResultTuple();
		// matches() needs the whole URI to match, not just a prefix.
		final Matcher m = pattern.matcher(uri);
		if (m.matches())
		{
			tuple.match = true;
			// Group i + 1 is paired with params.get(i). A group in an optional part that took no
			// part yields null, which is stored as such in the named or positional matches.
			processParams(m, tuple, uri);
		}
		else
		{
			tuple.match = false;
		}
		return tuple;
	}

	/**
	 * Return if the URI matches the template. In this case a Java Matcher will be created with the
	 * regular pattern, but the objects that match each part of the template will not be recovered.
	 * 
	 * This may be useful as a shortcut when simply testing if a template matches a URI.
	 * 
	 * @param uri
	 *            String URI to match
	 * @return True if the pattern matches, else False
	 */
	public boolean matches(final String uri)
	{
		// Skips building a ResultTuple and the logging done by match.
		final Matcher m = pattern.matcher(uri);
		return m.matches();
	}

	/**
	 * Process the ResultTuple and store the matches inside of it.
	 * 
	 * @param m
	 *            The current matcher. This must be make from the pattern and URI
	 * @param tuple
	 *            The current ResultTuple
	 * @param uri
	 *            The URI string
	 */
	private void processParams(final Matcher m, final ResultTuple tuple,
			final String uri)
	{
		// Process the parameters
		for (int i = 0; i < m.groupCount(); i++)
		{
			// Get the text of group i + 1
			final String param = m.group(i + 1);

			// Get the name associated with that group
			final String name = this.params.get(i);

			// Anonymous group?
			if (name.equals(Parser.defaultName))
			{
				// Add to positional matches
				tuple.positionalMatches.add(param);
			}
			// Path info group?
			else if (name.equals(Parser.pathInfo))
			{
				// Null when the path-info group took no part, e.g. nothing follows the matched
				// part; then the whole URI is the matched URI.
				tuple.pathInfo = param;

				// The path-info group is the last thing before $, so its text is a suffix of the
				// URI and lastIndexOf finds exactly its start. Example: /foo/{bar}| on
				// /foo/abc/def gives pathInfo /def and matchedURI /foo/abc.
				if (param == null)
				{
					// No additional path - the whole URI was matched
					tuple.matchedURI = uri;
				}
				else
				{
					// The additional path is at the end of the URI
					final int start = uri.lastIndexOf(param);

					// Take everything before the additional path info as the matched URI
					tuple.matchedURI = uri.substring(0, start);
				}
			}
			else
			{
				// A named group - put it in the map of named matches
				tuple.namedMatches.put(name, param);
			}
		}
	}
}
