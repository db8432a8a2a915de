package zero.json.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import zero.json.Json;

/**
 * Converts an XML document to JSON text: the document element becomes an object with one member
 * named after it. An element without attributes and child elements becomes its text; any other
 * element becomes an object whose members are its attributes ("@name"), its child elements (by
 * local name; repeated names give an array) and its text ("#text"). Namespace prefixes and
 * declarations are dropped.
 */
public class XMLToJSONTransformer {

    private XMLToJSONTransformer() {
    }

    public static String transform(InputStream xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // No entity expansion, and any document with a DOCTYPE fails to parse.
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Element root = builder.parse(xml).getDocumentElement();
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put(name(root), toValue(root));
        return Json.encode(result);
    }

    private static String name(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    @SuppressWarnings("unchecked")
    private static Object toValue(Element element) {
        Map<String, Object> members = new LinkedHashMap<String, Object>();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            // Namespace declarations are dropped, while every other attribute becomes "@" plus its
            // local name.
            if (!"http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI()))
                members.put("@" + name(attr), attr.getValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String key = name(child);
                Object value = toValue((Element) child);
                Object existing = members.get(key);
                if (existing == null && !members.containsKey(key)) {
                    members.put(key, value);
                } else if (existing instanceof RepeatedList) {
                    ((List<Object>) existing).add(value);
                } else {
                    List<Object> list = new RepeatedList();
                    list.add(existing);
                    list.add(value);
                    members.put(key, list);
                }
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text is joined across child elements, so <a>x<b/>y</a> gives "#text" "xy".
                text.append(child.getNodeValue());
            }
        }
        String trimmed = text.toString().trim();
        // An element with no attributes or children becomes its trimmed text: <b> 1 </b> gives
        // "1", and an empty element gives "".
        if (members.isEmpty())
            return trimmed;
        // Whitespace-only text beside members adds no "#text"; <a x="1">hi</a> gives
        // {"a":{"@x":"1","#text":"hi"}}.
        if (trimmed.length() > 0)
            members.put("#text", trimmed);
        return members;
    }

    /** The array of repeated child elements, told apart from a list an element could hold. */
    private static final class RepeatedList extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }
}
