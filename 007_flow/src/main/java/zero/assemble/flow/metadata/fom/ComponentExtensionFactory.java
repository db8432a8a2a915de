/*
 * Lets Abdera wrap elements of the component namespace as typed Parameter, Input and Output
 * objects, so lookups such as ComponentHelper.getParameters return objects with named getters.
 */
package zero.assemble.flow.metadata.fom;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.ExtensionFactory;
import org.apache.abdera.model.Base;
import org.apache.abdera.model.Element;

public class ComponentExtensionFactory implements ExtensionFactory {

	public <T extends Base> String getMimeType(T element) {
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Element> T getElementWrapper(Element internal) {
		// Matching uses the full qualified name, namespace plus local part; any other element in
		// the namespace is returned unwrapped.
		QName qname = internal.getQName();
		if (qname.equals(Constants.QN_PARAMETER)) {
			return (T) new Parameter(internal);
		} else if (qname.equals(Constants.QN_INPUT)) {
			return (T) new Input(internal);
		} else if (qname.equals(Constants.QN_OUTPUT)) {
			return (T) new Output(internal);
		} else {
			return (T) internal;
		}
	}

	public boolean handlesNamespace(String ns) {
		return ns.equals(Constants.NS_COMPONENT);
	}
	
	public String[] getNamespaces() { 
		return namespaces; 
	}
	
	String[] namespaces = {
		Constants.NS_COMPONENT
	};
}
