/*
 * Static helpers, shaped like Groovy DOMCategory methods, read and write DOM nodes from flow
 * scripts using namespace-prefixed names. A name such as "p:item" or "@p:id" has its prefix
 * resolved through the NamespaceContext stored in the global context, and matching is done by
 * namespace URI and local name. Every other name, and any prefix bound to an empty URI, goes to
 * DOMCategory unchanged. Element matches come back in NodeListImpl, a list-backed NodeList, which
 * getAt, text and putAt then accept. The methods after the delegate marker pass straight to
 * DOMCategory.
 */
package zero.assemble.flow.groovy;

import groovy.xml.dom.DOMCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.core.context.GlobalContext;

public class DOMCategoryStandalone {

    /**
     * Looks up the request's NamespaceContext on every call, so the context must already be stored
     * under this key before any prefixed lookup or namespaced attribute write.
     */
    private static String getNamespaceURI(String prefix) {
        NamespaceContext nsctx = (NamespaceContext) GlobalContext
                .zget("/request/flow/namespaceContext");
        return nsctx.getNamespaceURI(prefix);
    }

    public static Object get(Object o, String elementName) {
        // Only a colon after the first character counts, so ":x" goes to DOMCategory as it is,
        // while "@p:x" passes because its colon follows the prefix.
        if (elementName.indexOf(":") > 0) {
            boolean isAttribute = elementName.startsWith("@");
            // For "@p:x" the "@" is stripped first, giving {"p", "x"}; "p:x" gives the same parts
            // with isAttribute false.
            String[] qName = isAttribute ? elementName.substring(1)
                    .split(":") : elementName.split(":");
            String namespaceURI = getNamespaceURI(qName[0]);

            // A prefix bound to the empty URI means no namespace, so the full original name is
            // handed to DOMCategory.
            if (namespaceURI.equals("")) {
                return domGet(o, elementName);
            }
            if (o instanceof Element) {
                return getByQNameAt((Element) o, namespaceURI, qName[1],
                        isAttribute);
            } else if (o instanceof NodeList) {
                return getByQNameAt((NodeList) o, namespaceURI, qName[1],
                        isAttribute);
            } else if (o instanceof NamedNodeMap) {
                // Attribute maps are searched by URI and local name whether or not the name had an
                // "@".
                return getByQNameAt((NamedNodeMap) o, namespaceURI, qName[1]);
            }
        }

        // Reached for names without a prefix and for objects that are not an Element, NodeList or
        // NamedNodeMap.
        return domGet(o, elementName);
    }

    private static Object getByQNameAt(Element element, String namespaceURI,
            String localName, boolean isAttribute) {
        List<Node> nodeList = new ArrayList<Node>();

        // An attribute lookup returns the attribute's string value, not a node.
        if (isAttribute) {
            return element.getAttributeNS(namespaceURI, localName);
        }

        NodeList nodes = element.getChildNodes();
        // Only direct children are checked, not deeper descendants; text nodes have a null
        // namespace URI, so the equals test rejects them before getLocalName is called.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            if (namespaceURI.equals(item.getNamespaceURI())
                    && item.getLocalName().equals(localName)) {
                nodeList.add(item);
            }
        }

        return new NodeListImpl(nodeList);
    }

    private static Object getByQNameAt(NodeList nodeList, String namespaceURI,
            String localName, boolean isAttribute) {

        // An attribute is read from the first node alone and returned as a string, or null when
        // that node is not an element; an empty list skips this and yields an empty list.
        if (isAttribute && nodeList.getLength() > 0) {
            Node firstNode = nodeList.item(0);
            return (firstNode instanceof Element) ? ((Element) firstNode)
                    .getAttributeNS(namespaceURI, localName)
                    : null;
        }

        List<Node> nodes = new ArrayList<Node>();
        // Each element's matching children are appended in order, so two parents with three and
        // one matches give one list of four.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node instanceof Element) {
                Object o = getByQNameAt((Element) node, namespaceURI,
                        localName, isAttribute);
                if (o instanceof Collection) {
                    nodes.addAll((Collection<? extends Node>) o);
                } else if (o instanceof NodeList) {
                    NodeList list = (NodeList) o;
                    for (int j = 0; j < list.getLength(); j++) {
                        nodes.add(list.item(j));
                    }
                } else {
                    nodes.add((Node) o);
                }
            }
        }
        return new NodeListImpl(nodes);
    }

    private static String getByQNameAt(NamedNodeMap namedNodeMap,
            String namespaceURI, String eleLocalName) {
        Attr a = (Attr) namedNodeMap.getNamedItemNS(namespaceURI,
                eleLocalName);
        // A missing attribute gives null rather than an empty string.
        return a != null ? a.getValue() : null;
    }

    /**
     * The index must lie between 0 and length minus one, otherwise the result is null; attribute
     * nodes are unwrapped to their string value and other nodes are returned as they are.
     */
    public static Object getAt(NodeList nodes, int i) {
        if (i > -1 && i < nodes.getLength()) {
            Node node = nodes.item(i);
            return (node instanceof Attr) ? ((Attr) node).getValue() : node;
        }
        return null;
    }

    public static String text(Object o) {
        if (o instanceof Node) {
            Node n = (Node) o;
            // A CDATA first child is returned raw, holding only that section's text even if more
            // children follow; other nodes use DOMCategory's text.
            if (n.getFirstChild() != null
                    && n.getFirstChild().getNodeType() == Node.CDATA_SECTION_NODE) {
                return n.getFirstChild().getNodeValue();
            }
        }
        // Any argument that is not a Node is treated as a NodeList.
        return o instanceof Node ? DOMCategory.text((Node) o) : DOMCategory.text((NodeList) o);
    }

    private static Object domGet(Object o, String elementName) {
        if (o instanceof Element) {
            return DOMCategory.get((Element) o, elementName);
        }
        // Anything that is neither an Element nor a NodeList is cast to NamedNodeMap.
        return o instanceof NodeList ? DOMCategory.get((NodeList) o, elementName)
                : DOMCategory.get((NamedNodeMap) o, elementName);
    }

    private static class NodeListImpl implements NodeList {

        /**
         * Holds the caller's list itself, so later changes to that list show through this
         * NodeList.
         */
        private List<Node> nodes;

        public NodeListImpl(List<Node> nodes) {
            this.nodes = nodes;
        }

        @Override
        public int getLength() {
            // A null list reads as length zero.
            return nodes != null ? nodes.size() : 0;
        }

        @Override
        public Node item(int index) {
            // An index outside the list gives null, as NodeList.item does.
            return index > -1 && index < nodes.size() ? nodes.get(index) : null;
        }

    }

    // DOMCategory delegate

    public static NamedNodeMap attributes(Element element) {
        return DOMCategory.attributes(element);
    }

    public static int size(NamedNodeMap namedNodeMap) {
        return DOMCategory.size(namedNodeMap);
    }

    public static Node getAt(Node o, int i) {
        return DOMCategory.getAt(o, i);
    }

    public static String name(Element element) {
        return DOMCategory.name(element);
    }

    public static Node parent(Node node) {
        return DOMCategory.parent(node);
    }

    public static List list(NodeList self) {
        return DOMCategory.list(self);
    }

    public static NodeList depthFirst(Element self) {
        return DOMCategory.depthFirst(self);
    }

    public static void setValue(Element self, String value) {
        DOMCategory.setValue(self, value);
    }

    public static void putAt(Element self, String property, Object value) {
        // Only "@prefix:local" names take the namespaced path; "@x" and "p:x" go to DOMCategory.
        // The value is stored as its toString().
        if (property.startsWith("@") && property.indexOf(":") > 0) {
            String[] qName = property.substring(1).split(":");
            String namespaceURI = getNamespaceURI(qName[0]);
            self.setAttributeNS(namespaceURI, qName[1], value.toString());
        } else {
            DOMCategory.putAt(self, property, value);
        }
    }

    public static void putAt(NodeListImpl nodeList, String property,
            Object value) {
        // Writes only to the first node, which is cast to Element; a null or empty list leaves the
        // document untouched.
        if (nodeList != null && nodeList.getLength() > 0) {
            Element element = (Element) nodeList.item(0);
            putAt(element, property, value);
        }
    }

    public static Element appendNode(Element self, Object name) {
        return DOMCategory.appendNode(self, name);
    }

    public static Element appendNode(Element self, Object name, Map attributes) {
        return DOMCategory.appendNode(self, name, attributes);
    }

    public static Element appendNode(Element self, Object name, String value) {
        return DOMCategory.appendNode(self, name, value);
    }

    public static Element appendNode(Element self, Object name, Map attributes,
            String value) {
        return DOMCategory.appendNode(self, name, attributes, value);
    }

    public static NodeList children(Element self) {
        return DOMCategory.children(self);
    }

    public static String toString(Object o) {
        return DOMCategory.toString(o);
    }

    public static int size(NodeList self) {
        return DOMCategory.size(self);
    }

    public static boolean isEmpty(NodeList self) {
        return DOMCategory.isEmpty(self);
    }

}
