/*
 * Builds XPath evaluators for flow expressions and supplies the extension functions they can call.
 * Each evaluation creates a new XPath from a shared factory. The namespace context comes from the
 * current request when it has one; otherwise a default FlowNamespaceContext is used. The function
 * resolver is always FlowXPathFunctionResolver. getText converts the argument types that XPath
 * passes to extension functions into strings, and the four function classes build on it.
 */
package zero.assemble.flow.util;

import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.core.context.GlobalContext;

public class XPathUtils {

    static XPathFactory factory = XPathFactory.newInstance();

    public static XPath createXPath() {
        XPath xpath = factory.newXPath();
        NamespaceContext nsctx = (NamespaceContext) // CAN BE NULL
        GlobalContext.zget("/request/flow/namespaceContext");
        if (nsctx == null) {
            nsctx = new FlowNamespaceContext();
        }
        xpath.setNamespaceContext(nsctx);
        xpath.setXPathFunctionResolver(FlowXPathFunctionResolver.instance);
        return xpath;
    }

    public static XPathExpression createXPathExpression(String expression) throws XPathExpressionException {
        XPath xpath = createXPath();
        return xpath.compile(expression);
    }

    /**
     * Returns the string result converted to the most specific type. "true" and "false" become
     * Booleans, and text that parses as a double becomes a Double, so "3" gives 3.0. Anything
     * else, such as "abc", fails to parse and is returned as the original String.
     */
    public static Object evaluate(Object item, String expression)
            throws XPathExpressionException {
        String result = evaluateString(item, expression);
        if (result != null) {
            try {
                if (result.equals("true")) {
                    return true;
                }
                if (result.equals("false")) {
                    return false;
                }
                return Double.parseDouble(result);
            } catch (Exception ex) {
                return result;
            }
        } else {
            return result;
        }
    }

    public static String evaluateString(Object item, String expression)
            throws XPathExpressionException {
        XPath xpath = createXPath();
        // Uses XPath string conversion, so a node-set yields the string value of its first node.
        return xpath.evaluate(expression, item);
    }

    public static boolean evaluateBoolean(Object item, String expression)
            throws XPathExpressionException {
        XPath xpath = createXPath();
        Boolean result = (Boolean) xpath.evaluate(expression, item, XPathConstants.BOOLEAN);
        return result;
    }

    public static NodeList evaluateNodeList(Object item, String expression)
            throws XPathExpressionException {
        XPath xpath = createXPath();
        NodeList nodeList = (NodeList) xpath.evaluate(expression, item, XPathConstants.NODESET);
        return nodeList;
    }

    /*
     * XPath extension functions
     */
    public static String getText(Object arg) throws XPathFunctionException {
        if (arg instanceof String) {
            return (String) arg;
        } else if (arg instanceof Boolean) {
            return arg.toString();
        } else if (arg instanceof Double) {
            return arg.toString();
        } else if (arg instanceof Node) {
            return ((Node) arg).getTextContent();
        } else if (arg instanceof NodeList) {
            NodeList list = (NodeList) arg;
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                String str = node.getTextContent();
                if (str != null) {
                    buf.append(str);
                }
            }
            return buf.toString();
        } else {
            throw new XPathFunctionException("Could not convert argument type");
        }
    }

    public static class LowerCase implements XPathFunction {

        public LowerCase() {
        }

        public Object evaluate(List args) throws XPathFunctionException {
            if (args.size() != 1) {
                throw new XPathFunctionException(
                        "The extension XPath function 'toLowerCase' only allows one parameter!");
            }
            // Case conversion uses the JVM default locale.
            return getText(args.get(0)).toLowerCase();
        }
    }

    public static class UpperCase implements XPathFunction {

        public UpperCase() {
        }

        public Object evaluate(List args) throws XPathFunctionException {
            if (args.size() != 1) {
                throw new XPathFunctionException(
                        "The extension XPath function 'toUpperCase' only allows one parameter!");
            }
            return getText(args.get(0)).toUpperCase();
        }
    }

    public static class ContainsIgnoreCase implements XPathFunction {

        public ContainsIgnoreCase() {
        }

        public Object evaluate(List args) throws XPathFunctionException {
            if (args.size() != 2) {
                throw new XPathFunctionException(
                        "The extension XPath function 'containsIgnoreCase' "
                        + "only allows two parameters!");
            }
            String container = getText(args.get(0));
            String containee = getText(args.get(1));
            // Both arguments are lower-cased before the substring test, so
            // containsIgnoreCase("ABC", "b") is true.
            return container.toLowerCase().contains(containee.toLowerCase());
        }
    }

    public static class EqualsIgnoreCase implements XPathFunction {

        public EqualsIgnoreCase() {
        }

        public Object evaluate(List args) throws XPathFunctionException {
            if (args.size() != 2) {
                throw new XPathFunctionException(
                        "The extension XPath function 'equalsIgnoreCase' "
                        + "only allows two parameters!");
            }
            String arg1 = getText(args.get(0));
            String arg2 = getText(args.get(1));
            return arg1.equalsIgnoreCase(arg2);
        }
    }
}
