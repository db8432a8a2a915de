package zero.assemble.flow.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A namespace context that binds the prefix <code>zero</code> to the namespace URI,
 * <code>http://www.projectzero.org/assemble/flow</code>.  If the generatePrefix flag is
 * set to true when constructing a namespace context, it will automatically assign
 * <code>ns<counter></code> prefixes for any encountered namespace.
 *
 * 
 */
public class FlowNamespaceContext implements NamespaceContext, Serializable {

	/**
	 * The default Flow namespace.
	 */
	public static final String PZ_NAMESPACE = "http://www.projectzero.org/assemble/flow";
	
	private static final long serialVersionUID = 1236753967452217561L;
	private Map<String, String> nsmap = new HashMap<String, String>();
	private boolean generatePrefix = false;
	private int nsCount = 0;

	/**
	 * Creates a new <code>FlowNamespaceContext</code> instance, with the option of
	 * generating a prefix for any encountered namespace.
	 */
	public FlowNamespaceContext(boolean generatePrefix) {
		// The built-in bindings are set up first, so the flag only changes how unknown URIs are
		// handled.
		this();
		this.generatePrefix = generatePrefix;
	}

	/**
	 * Creates a new <code>FlowNamespaceContext</code> instance, binding the prefix
	 * <code>zero</code> to the Flow default namespace.
	 */
	public FlowNamespaceContext() {
		// The empty prefix is bound to the empty URI, so getPrefix("") finds "" and never
		// generates a prefix for it.
		nsmap.put("", "");
		nsmap.put(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
		nsmap.put(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
		nsmap.put("atom", "http://www.w3.org/2005/Atom");
		nsmap.put("zero", PZ_NAMESPACE);
	}

	/**
	 * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
	 */
	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException();
		}

		String ns = nsmap.get(prefix);

		// An unbound prefix yields "" (no namespace), not null, as the NamespaceContext contract
		// expects.
		if (ns == null) {
			ns = "";
		}

		return ns;
	}

	/**
	 * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
	 */
	public String getPrefix(String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException();
		}

		// HashMap order is undefined, so when several prefixes share a URI, which one is returned
		// is not fixed.
		for (Iterator<Map.Entry<String, String>> it = nsmap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();

			if (entry.getValue().equals(namespaceURI)) {
				return entry.getKey();
			}
		}

		if (generatePrefix) {
			String ns;

			// With generatePrefix set, this lookup changes state. The counter only grows and skips
			// names already taken: if "ns0" was set through setNamespace, the first generated
			// prefix is "ns1".
			do {
				ns = "ns" + nsCount++;
			} while (nsmap.containsKey(ns));

			nsmap.put(ns, namespaceURI);
			return ns;
		}

		return null;
	}

	/**
	 * @see javax.xml.namespace.NamespaceContext#getPrefixes()
	 */
	@SuppressWarnings("unchecked")
	public Iterator getPrefixes() {
		return nsmap.keySet().iterator();
	}

	/**
	 * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public Iterator getPrefixes(String namespaceURI) {
		List<String> prefixes = new ArrayList<String>();

		for (Iterator<Map.Entry<String, String>> it = nsmap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();

			if (entry.getValue().equals(namespaceURI)) {
				prefixes.add(entry.getKey());
			}
		}

		return prefixes.iterator();
	}

	/**
	 * Sets the namespace,namespaceURI binding
	 * @param namespace the namespace to be set
	 * @param namespaceURI the URI to which the namespace should be bound.
	 */
	public void setNamespace(String namespace, String namespaceURI) {
		// Replaces any existing binding, including the built-in "zero", "atom" and "xml" ones.
		nsmap.put(namespace, namespaceURI);
	}

}
