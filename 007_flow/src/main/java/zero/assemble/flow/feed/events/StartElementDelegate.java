/*
 * Adds the StartElement methods to the forwarding base by converting the wrapped event with
 * asStartElement on each call. Subclasses such as Entry override single methods, like getName, and
 * inherit the rest.
 */
package zero.assemble.flow.feed.events;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

public class StartElementDelegate extends EventDelegate implements StartElement
{
	/**
	 * The event must be a start element, or each forwarded StartElement call fails in
	 * asStartElement.
	 */
	public StartElementDelegate(StartElement event)
	{
		super(event);
	}
	
	public Attribute getAttributeByName(QName name)
	{
		return this.getEvent().asStartElement().getAttributeByName(name);
	}
	
	public Iterator getAttributes()
	{
		return this.getEvent().asStartElement().getAttributes();
	}
	
	public QName getName()
	{
		return this.getEvent().asStartElement().getName();
	}
	
	public NamespaceContext getNamespaceContext()
	{
		return this.getEvent().asStartElement().getNamespaceContext();
	}
	
	public String getNamespaceURI(String prefix)
	{
		return this.getEvent().asStartElement().getNamespaceURI(prefix);
	}
	
	public Iterator getNamespaces()
	{
		return this.getEvent().asStartElement().getNamespaces();
	}
}
