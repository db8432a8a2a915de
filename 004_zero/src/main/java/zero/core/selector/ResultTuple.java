package zero.core.selector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The result of matching a URI against a URIPattern.
 * 
 * It is returned by SimpleSelector in order to specify the values that matched. If no match was
 * found, then named and positionMatches are empty and the match flag is false.
 * Similarly if matchedURI was not found, then it is null.
 * 
 * @understands a tuple of all matches and the matched URI
 */
public class ResultTuple
{
	/** Hash map of named groups */
	protected HashMap<String, String> namedMatches = new HashMap<String, String>();

	/** List of anonymous groups */
	protected List<String> positionalMatches = new ArrayList<String>();

	/** Matched URI */
	protected String matchedURI;

	/** Path info */
	protected String pathInfo;

	/** Whether or not there is a match */
	protected boolean match = false;

	/**
	 * Constructor - creates an empty result.
	 */
	public ResultTuple()
	{
		// Not yet available
		this.matchedURI = null;
		// Neither is set on a failed match, and matchedURI is set only for a template with '|', so
		// it stays null for other matches.
		this.pathInfo = null;
	}

	/**
	 * Get the map of named matches
	 * 
	 * @return Gets the map of named matches
	 */
	public HashMap<String, String> getNamedMatches()
	{
		// The live map is returned, and URIPattern fills it directly through the protected field.
		return namedMatches;
	}

	/**
	 * Get the list of positional matches
	 * 
	 * @return Gets the list of positional matches
	 */
	public List<String> getPositionalMatches()
	{
		return positionalMatches;
	}

	/**
	 * Gets the part of the URI that matches the selection
	 * 
	 * @return The URI part that matches this selection
	 */
	public String getMatchedURI()
	{
		return matchedURI;
	}

	/**
	 * Get the additional path information
	 * 
	 * @return The path not included in selection.. For example, if the selector is
	 *         /foo/{bar}|, and the URL is /foo/abc/def, then path info would be "/def"
	 */
	public String getPathInfo()
	{
		return pathInfo;
	}

	/**
	 * Check if there is a match
	 * 
	 * @return True if a match was made with this selector
	 */
	public boolean matches()
	{
		return this.match;
	}

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();

		// Prints, e.g., "true{bar=abc}[]" with no separators; the URIs are left out.
		builder.append(match);
		builder.append(namedMatches);
		builder.append(positionalMatches);

		return builder.toString();
	}
}
