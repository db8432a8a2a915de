/*
 * Operations on a stored value of type T, steered by a ParsedURI value path; each call site infers
 * the result type V.
 */
package zero.core.context.types;

import zero.core.context.uri.ParsedURI;

public interface TypeHandler<T>
{
	<V> V get(ParsedURI parsedUri, T storedValue);

	<V, X> V put(ParsedURI parsedUri, X newValue, T storedValue);

	<V, X> V post(ParsedURI parsedUri, X newValue, T storedValue);

	<V> V delete(ParsedURI parsedUri, T storedValue);

	<V> V dump(ParsedURI parsedUri, T storedValue);
}
