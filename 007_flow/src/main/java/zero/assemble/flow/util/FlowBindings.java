package zero.assemble.flow.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.expression.GroovyExpression;
import zero.assemble.flow.feed.utils.FeedFactory;
import zero.assemble.flow.splice.InvocationResult;
import zero.core.groovysupport.PropertyClosure;
import zero.core.groovysupport.bindings.DefaultBindings;

/**
 * Provides a binding table for use by the Flow Activities
 *
 */
public class FlowBindings extends DefaultBindings {

	/**
	 * @see zero.core.groovysupport.bindings.DefaultBindings#addVariables(java.util.Map)
	 */
	@Override
	public void addVariables(Map<String, Object> variables) {

		// Defaults go in first, so any name put below replaces a default entry with the same key.
		super.addVariables(variables);

		variables.put("urlencode", new MethodClosure(this, "urlEncode"));
		variables.put("evalXPath",new MethodClosure(XPathUtils.class, "evaluate"));
		variables.put("selectNodes", new MethodClosure(XPathUtils.class, "evaluateNodeList"));
		variables.put("invokeService", new MethodClosure(this, "invokeService"));
		// Scripts get FeedFactory.instance from doCall each time this closure is called, not a
		// value captured when the bindings were built.
		variables.put("feedFactory", new PropertyClosure(this) {
			@Override
			protected Object doCall() {
				return FeedFactory.instance;
			}
		});
		variables.put("getJavaObject", new MethodClosure(this, "getJavaObject"));
	}

	/**
	 * Invokes a service and returns the value of the invocation result.
	 *
	 * @param name an identifier for the service to be invoked.
	 * @param params a Map of parameters passed to the service; an optional <code>format</code> entry
	 * selects the format of the result.
	 *
	 * @return the value of the invocation result.
	 *
	 * @throws Exception if there is an issue with invoking the service
	 */
	public Object invokeService(String name, Map params) throws Exception {

		String format = null;

		// A "format" key mapped to null throws NullPointerException here; an absent key passes a
		// null format on to RESTUtils.
		if (params.containsKey("format"))
			format = params.get("format").toString();

		InvocationResult result = RESTUtils.invokeService(name, params, format);
		return result.getValue();
	}

	/**
	 * @see zero.assemble.flow.expression.GroovyExpression#getJavaObject(Object, boolean)
	 */
	public Object getJavaObject(Object expression, boolean groovyExpression) {
		return GroovyExpression.getJavaObject(expression, groovyExpression);
	}

	/**
	 * Returns a string representing the encoded value of the specified string.
	 *
	 * @param s the string to encode
	 *
	 * @return the encoded string value.
	 */
	public String urlEncode(String s) {
		try {
			// Form encoding, so a space becomes "+": "a b/c" encodes as "a+b%2Fc". Every Java
			// platform supports UTF-8, so the catch is not expected to run.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new FlowException(e);
		}
	}
}
