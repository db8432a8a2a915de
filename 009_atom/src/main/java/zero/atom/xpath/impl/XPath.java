/*
 * Implements Abdera's XPath interface while refusing every query: each method ignores its
 * expression, root and namespace arguments and throws at once. No state is kept and call order
 * does not matter, because nothing is ever evaluated.
 */
package zero.atom.xpath.impl;

import java.util.List;
import java.util.Map;

import org.apache.abdera.model.Base;
import org.apache.abdera.xpath.XPathException;

/**
 * Placeholder implementation of Abdera's XPath interface.  XPath queries are not supported;
 * every method throws an <code>UnsupportedOperationException</code>.
 * 
 */
public class XPath implements org.apache.abdera.xpath.XPath {

	/**
	 * Every method throws an unchecked UnsupportedOperationException rather than XPathException. A
	 * caller that catches only XPathException will not intercept it.
	 */
	public boolean booleanValueOf(String expression, Base root) throws XPathException {
		// The arguments are never checked, so a null expression or root still leads to
		// UnsupportedOperationException rather than a null-pointer error.
		throw new UnsupportedOperationException();
	}

	public boolean booleanValueOf(String expression, Base root, Map<String, String> namespaces) throws XPathException {
		throw new UnsupportedOperationException();
	}

	public Object evaluate(String expression, Base root) throws XPathException {
		throw new UnsupportedOperationException();
	}

	/**
	 * The overloads that take a namespace map ignore it, so supplying prefixes changes nothing.
	 */
	public Object evaluate(String expression, Base root, Map<String, String> namespaces) throws XPathException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Even this no-argument accessor throws, so code that reads the default namespaces to build a
	 * map for the overloads fails before it makes any query.
	 */
	public Map<String, String> getDefaultNamespaces() {
		throw new UnsupportedOperationException();
	}

	public Number numericValueOf(String expression, Base root) throws XPathException {
		throw new UnsupportedOperationException();
	}

	public Number numericValueOf(String expression, Base root, Map<String, String> namespaces) throws XPathException {
		throw new UnsupportedOperationException();
	}

	public List selectNodes(String expression, Base root) throws XPathException {
		throw new UnsupportedOperationException();
	}

	public List selectNodes(String expression, Base root, Map<String, String> namespaces) throws XPathException {
		throw new UnsupportedOperationException();
	}

	public Object selectSingleNode(String expression, Base root) throws XPathException {
		throw new UnsupportedOperationException();
	}

	public Object selectSingleNode(String expression, Base root, Map<String, String> namespaces) throws XPathException {
		throw new UnsupportedOperationException();
	}

	public String valueOf(String expression, Base root) throws XPathException {
		throw new UnsupportedOperationException();
	}

	/**
	 * No result is ever produced, so no empty string or null comes back to mean "no match".
	 */
	public String valueOf(String expression, Base root, Map<String, String> namespaces) throws XPathException {
		throw new UnsupportedOperationException();
	}

}
