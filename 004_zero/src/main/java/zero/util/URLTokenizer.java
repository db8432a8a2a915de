/*
 * Parses pattern into a URIPattern, matches uri against it and returns the named matches. The
 * pattern is parsed again on every call.
 */
package zero.util;

import java.util.Map;

import zero.core.selector.Parser;
import zero.core.selector.ResultTuple;
import zero.core.selector.URIPattern;

public class URLTokenizer {

	public static Map<String, String> tokenize(String pattern, String uri) {
		final Parser p = new Parser(pattern);
		final URIPattern uriPattern = p.parse();
		final ResultTuple result = uriPattern.match(uri);
		return result.getNamedMatches();
	}
	
}
