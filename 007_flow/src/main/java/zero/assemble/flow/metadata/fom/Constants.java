/*
 * Names shared by the metadata wrappers and helpers: qualified names for the component extension
 * elements and the method attribute, plus link rel and category scheme strings, each built by
 * appending a path to the one component namespace URI.
 */
package zero.assemble.flow.metadata.fom;

import javax.xml.namespace.QName;

public interface Constants {
	public static final String NS_COMPONENT = "http://www.projectzero.org/assemble/component";
	public static final QName QN_PARAMETER = new QName(NS_COMPONENT, "parameter", "z");
	public static final QName QN_INPUT = new QName(NS_COMPONENT, "input", "z");
	public static final QName QN_OUTPUT = new QName(NS_COMPONENT, "output", "z");
	public static final QName QN_HTTP_METHOD_ATTR = new QName(NS_COMPONENT, "httpMethod", "z");
	
	public static final String REL_DOCUMENT = NS_COMPONENT + "/document";
	public static final String REL_TEMPLATE = NS_COMPONENT + "/url-template";
	public static final String REL_TRANSFORM = NS_COMPONENT + "/transform/stylesheet";
	
	public static final String SCHEMA_TYPE = NS_COMPONENT + "/type";
}
