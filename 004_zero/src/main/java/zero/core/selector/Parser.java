package zero.core.selector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Parser takes a template and produces a regular expression suitable for direct use with
 * java.util.regex.Pattern and java.util.regex.Matcher.
 * <p>
 * Parameters of the path are enclosed in {}. Sections of the URI that are optional are enclosed
 * in [ and ]. If you need to match a literal [ or ] you will have to find another way.
 * <p>
 * The following types are supported:
 * <dl>
 * <dt>element</dt>
 * <dd>This is the default type. It will match everything up until the next "/"</dd>
 * <dt>digit</dt>
 * <dd>A sequence of digits - 0 to 9</dd>
 * <dt>word</dt>
 * <dd>A sequence of word characters - letters, digits and underscore</dd>
 * <dt>any</dt>
 * <dd>Anything - will match until the end of a URI</dd>
 * </dl>
 * Examples:
 * <ol>
 * <li>/foo/ - match the URI /foo/ (and only /foo/)</li>
 * <li>/foo/{bar} - match /foo/ and then put whatever is next up to a "/" in bar. Matches "/foo/abc"
 * but not "/foo/abc/blah"</li>
 * <li>/foo/[{bar}/] - match /foo/bar/ and also /foo/</li>
 * 
 * <li>/foo/[{bar}/|] - as above, and any additional path after /foo/bar/ is kept as path info</li>
 * 
 * </ol>
 * 
 * @understands parsing zero.selector templates
 */
public class Parser
{
	/**
	 * By default, match over a URI element - sequence of characters up to the next '/'
	 */
	public static final String element = "([^/]+)";

	/**
	 * Match over a sequence of digits
	 */
	public static final String digit = "(\\d+)";

	/**
	 * Match over a sequence of word characters
	 */
	public static final String word = "(\\w+)";

	/**
	 * Match everything that remains
	 */
	public static final String any = "(.+)";

	/**
	 * Map that holds all types
	 */
	private static final HashMap<String, String> typeMap = new HashMap<String, String>();

	// Add the types to the map
	static
	{
		// An empty type, as in {name:}, falls back to element.
		typeMap.put("", element);
		typeMap.put("element", element);
		typeMap.put("digit", digit);
		typeMap.put("word", word);
		typeMap.put("any", any);
	}

	/** The template we are taking as argument */
	private String template;

	/** The list of parameters extracted from the template */
	private List<String> params = new ArrayList<String>();

	/**
	 * Name used for groups that are unnamed. Usually this only happens when there is a type
	 * specified without a name, for example, {:digit}. We will put the matching digit in a group
	 * named "__noname__". This might be difficult to find later when looking up.
	 */
	protected static final String defaultName = "__noname__";

	/**
	 * Name used for the part of the URI that was matched - it would be everything but the additional
	 * path
	 */
	protected static final String matchedURI = "__match__";

	/**
	 * Name used for the part of the URI that is remaining (that is to say, the additional path)
	 */
	protected static final String pathInfo = "__pathInfo__";

	/**
	 * CLASS_NAME, though declared below, is a constant string and so is already set here; if it
	 * were not constant, null would be passed.
	 */
	private static final Logger logger = Logger.getLogger(Parser.CLASS_NAME);
	private static final String CLASS_NAME = "zero.selector.Parser";

	/**
	 * @param _template
	 *            String template
	 */
	public Parser(String _template)
	{
		this.template = _template;
	}

	/**
	 * Parse the template
	 * 
	 * @return Compiled pattern
	 */
	public URIPattern parse()
	{
		// Only '.' is escaped, so other regex metacharacters in the template keep their regex
		// meaning, and an invalid result makes Pattern.compile throw PatternSyntaxException.
		final String regex = createRegularExpression();

		// Compile pattern
		final Pattern pattern = Pattern.compile(regex);

		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, "parse",
					"Selector pattern : {0},  params {1}", new Object[] { pattern, params });
		}

		// Create result
		return new URIPattern(pattern, params);
	}

	/**
	 * Create a regular expression from the full template.
	 * 
	 * @return Regular expression as a string
	 */
	private String createRegularExpression()
	{
		final StringBuffer buffer = new StringBuffer();

		// At the start of the string there is ^
		buffer.append('^');

		// Create regular expression
		createRegularExpression(buffer);

		// At the end of the string there is $
		buffer.append('$');

		return buffer.toString();
	}

	/**
	 * Append the regular expression for the template body.
	 * 
	 * @param result
	 *            Result parameter
	 */
	private void createRegularExpression(final StringBuffer result)
	{
		final int length = template.length();
		int openGroups = 0;

		for (int n = 0; n < length; n++)
		{
			// Get character from template
			final char c = template.charAt(n);

			switch (c)
			{
			case ']':
				// End of an optional part - add ")?" to the result (the ? allows for zero or one
				// of the previous group - our optional part)
				result.append(")?");
				// Checked right away, so a ']' before its '[' fails even if the brackets balance
				// later.
				openGroups--;

				// If that was the last of declared openGroups, surely this is an error
				if (openGroups < 0)
				{
					throw new RuntimeException(
							"Invalid template: there is an extra (unnecessary) closing bracket.");
				}

				break;
			// Non-capturing, so the only capturing groups are those of parameters and the pipe;
			// params relies on that to pair its names with group numbers.
			case '[':
				// Option start - a non-capturing group
				result.append("(?:");
				openGroups++;

				break;
			// param returns the index of '}', and the loop's n++ steps past it. A '{' with no
			// later '}' ends in StringIndexOutOfBoundsException.
			case '{':
				// Get the parameter and update n
				n = param(result, n);
				break;
			case '.':
				// Escape the dot
				result.append("\\.");
				break;
			// Example: /foo/{bar}| becomes ^/foo/([^/]+)(/.*)?$ with params [bar, __pathInfo__].
			case '|':
				// This is the "end" - pipe cannot be used in the middle
				for (int i = n + 1; i < length; i++)
				{
					final char next = template.charAt(i);
					if (next != ']')
					{
						throw new RuntimeException(
								"Invalid template: the pipe \"|\" character must be the last character in the required or optional part of the pattern.");
					}
				}

				// This is the end of the regular expression - match everything after this and make
				// it optional (usually we get a / here)
				result.append("(/.*)?");

				// We may be in the middle of optional groups - continue to close them
				while (n < length - 1)
				{
					// Each remaining character is a ']' (checked above), so each closes one
					// optional group; n ends at length - 1 and the outer loop stops.
					result.append(")?");
					n++;
					openGroups--;
				}

				// The additional path is captured by the last group
				params.add(pathInfo);
				break;
			default:
				// Defult - write to result
				result.append(c);
			}
		}

		// Check that every opened group was closed
		if (openGroups > 0)
		{
			throw new RuntimeException(
					"Invalid template: you are missing a closing bracket.");
		}

		if (openGroups < 0)
		{
			throw new RuntimeException(
					"Invalid template: there is an extra (unnecessary) closing bracket.");
		}
	}

	/**
	 * Called when a parameter is identified - {} extracted.
	 * 
	 * @param result
	 *            Result object
	 * @param index
	 *            Index of the '{' character
	 * @return Index of the closing '}' character
	 */
	private int param(final StringBuffer result, final int index)
	{
		// Find the end-of-parameters
		final int paramEnd = template.indexOf('}', index);

		// The parameter is taken
		String param = template.substring(index + 1, paramEnd).trim();

		// Extract type from the name
		final int paramTypeIdx = param.indexOf(':');

		String paramTemplate = element;

		if (paramTypeIdx >= 0)
		{
			// We have a type
			final String paramType = param.substring(paramTypeIdx + 1).trim();

			// Get the item for the type
			paramTemplate = typeMap.get(paramType);

			// Did we find the parameters
			if (paramTemplate == null)
			{
				throw new RuntimeException("Invalid template, type " + paramType
						+ " is not recognized");
			}

			// Get the parameter without the type
			param = param.substring(0, paramTypeIdx);
		}

		// Put it in the list of parameters
		if (param.length() == 0)
		{
			// Every unnamed parameter gets this name; URIPattern collects them in order as
			// positional matches.
			params.add(defaultName);
		}
		else
		{
			// A repeated name is listed twice here; URIPattern keeps the last group's value for
			// it.
			params.add(param);
		}

		// Append the type regex
		result.append(paramTemplate);

		// Return next index
		return paramEnd;
	}
}
