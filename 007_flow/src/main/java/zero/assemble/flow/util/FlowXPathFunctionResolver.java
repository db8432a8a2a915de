/*
 * Resolves XPath extension functions for JAXP evaluation through a shared instance created when
 * the class is initialized. That instance reads a list of class names from the global context
 * once, creates each class with its no-arg constructor, and keeps the ones that load, in
 * configured order. resolveFunction asks those resolvers first and returns the first non-null
 * function. Only when none answers does it fall back to four built-in string functions in the Flow
 * namespace, matched by both name and arity.
 */
package zero.assemble.flow.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 *  This class is an implementation of the JAXP {@link javax.xml.xpath.XPathFunctionResolver} interface.
 *
 * 
 */
public class FlowXPathFunctionResolver implements XPathFunctionResolver {
	private static final String CLASS_NAME = FlowXPathFunctionResolver.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			FlowXPathFunctionResolver.class.getPackage().getName() + ".messages");
	/**
	 * The global configuration must be readable when this class is first loaded, because the
	 * constructor reads it then and never again.
	 */
	public static FlowXPathFunctionResolver instance = new FlowXPathFunctionResolver();

	private List<XPathFunctionResolver> resolvers = new ArrayList<XPathFunctionResolver>();

	protected FlowXPathFunctionResolver() {

		List<String> resolverNames = (List<String>) GlobalContext
				.zget("/config/assemble/flow/XPathFunctionResolver");

		// If the configuration has no entry, the list stays empty and only the built-in functions
		// can be resolved.
		if (resolverNames != null) {
			for (String className : resolverNames) {
				XPathFunctionResolver resolver = loadXPathFunctionResolver(className);
				// A class that cannot be loaded or created is logged and skipped, so one bad entry
				// does not stop the others from registering.
				if (resolver != null)
					resolvers.add(resolver);
			}

		}

	}

	private XPathFunctionResolver loadXPathFunctionResolver(String className) {
		Class c;
		try {
			// The single-argument Class.forName resolves the name with this class's own class
			// loader.
			c = Class.forName(className);
			XPathFunctionResolver result = (XPathFunctionResolver) c
					.newInstance();

			return result;

		} catch (ClassNotFoundException e) {
			LogHelper
					.log(logger, Level.SEVERE, CLASS_NAME,
							"loadXPathFunctionResolver",
							"LOAD_XPATHFUNCTIONRESOLVER_FAILURE",
							new Object[] { className, e });
		} catch (IllegalAccessException e) {
			LogHelper
					.log(logger, Level.SEVERE, CLASS_NAME,
							"loadXPathFunctionResolver",
							"LOAD_XPATHFUNCTIONRESOLVER_FAILURE",
							new Object[] { className, e });
		} catch (InstantiationException e) {
			LogHelper
					.log(logger, Level.SEVERE, CLASS_NAME,
							"loadXPathFunctionResolver",
							"LOAD_XPATHFUNCTIONRESOLVER_FAILURE",
							new Object[] { className, e });
		}
		// Returning null is how the constructor learns that this entry failed to load.
		return null;
	}

	/**
	 * Attempts to use the resolvers registered via the
	 * global context config "/config/assemble/flow/XPathFunctionResolver".
	 * Otherwise it will use the resolver provided in this implementation.
	 */
	public XPathFunction resolveFunction(QName functionName, int arity) {
		XPathFunction func = null;

		// Order matters: an earlier configured resolver shadows later ones and the built-ins, so
		// configuration can replace zero:toLowerCase.
		for (XPathFunctionResolver resolver : resolvers) {
			func = resolver.resolveFunction(functionName, arity);
			if (func != null)
				return func;
		}

		func = resolveFunctionByDefault(functionName, arity);

		return func;
	}

	/**
	 * The default function resolver.
	 */

	private final static QName lowerCaseQN = new QName(
			FlowNamespaceContext.PZ_NAMESPACE, "toLowerCase");

	private final static QName upperCaseQN = new QName(
			FlowNamespaceContext.PZ_NAMESPACE, "toUpperCase");

	private final static QName containsIgnoreCaseQN = new QName(
			FlowNamespaceContext.PZ_NAMESPACE, "containsIgnoreCase");

	private final static QName equalsIgnoreCaseQN = new QName(
			FlowNamespaceContext.PZ_NAMESPACE, "equalsIgnoreCase");

	/**
	 * Matching needs the same namespace URI and local name (QName equality ignores the prefix) and
	 * the exact arity. For example, toLowerCase called with two arguments falls through to the
	 * warning and returns null.
	 */
	public XPathFunction resolveFunctionByDefault(QName functionName, int arity) {
		if (functionName.equals(lowerCaseQN) && arity == 1) {
			return new XPathUtils.LowerCase();
		} else if (functionName.equals(upperCaseQN) && arity == 1) {
			return new XPathUtils.UpperCase();
		} else if (functionName.equals(containsIgnoreCaseQN) && arity == 2) {
			return new XPathUtils.ContainsIgnoreCase();
		} else if (functionName.equals(equalsIgnoreCaseQN) && arity == 2) {
			return new XPathUtils.EqualsIgnoreCase();
		} else
			LogHelper.log(logger, Level.WARNING, CLASS_NAME,
					"resolveFunctionByDefault",
					"CANNOT_RESOLVE_XPATH_FUNCTION", new Object[] {
							functionName, arity });
		// A null result tells the XPath engine that the function is unresolved.
		return null;
	}

}
