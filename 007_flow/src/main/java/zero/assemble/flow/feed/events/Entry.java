/*
 * Wraps the event list of one Atom entry, whose first element must be the entry's start element.
 * The caller's list is kept by reference and changed in place, so slot 0 then holds this object.
 * getNode copies every event into a DOM tree once through a StAX writer and caches it. The title,
 * id and updated getters each read the first Atom element of that name from the cached tree.
 */
package zero.assemble.flow.feed.events;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zero.assemble.flow.feed.utils.FeedConstants;
import zero.assemble.flow.stream.utils.StAXUtils;
import zero.assemble.flow.util.DateUtil;
import zero.assemble.flow.util.FlowNamespaceContext;
import zero.assemble.flow.util.XSLTUtils;

/**
 * This class represents an Atom Entry event.
 * It delegates to the entry's start element event and keeps all the events
 * of the entry, so the entry node and its values can be built on demand.
 */
public class Entry extends StartElementDelegate
{
	private static final String CLASS_NAME = Entry.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	private Element node;
	private List<XMLEvent> eventList;
	
	/**
	 * The list must be non-empty and start with a StartElement, or the get or the cast throws.
	 */
	public Entry(List<XMLEvent> eventList)
	{
		super((StartElement)eventList.get(0));
		this.eventList = eventList;
		//replace the instance of StartEntry to 'this' is easier for later using
		eventList.set(0, this);
	}

    public List<XMLEvent> getXMLEvents()
    {
        return this.eventList;
    }

	public Element getNode() throws XMLStreamException
	{
		// The tree is built on the first call only. Changes to the event list after that are not
		// seen.
		if(this.node == null)
		{
			DOMResult domResult = XSLTUtils.instance.createDOMResult();
			XMLEventWriter writer = StAXUtils.instance.getOutputFactory().createXMLEventWriter(domResult);
			writer.setNamespaceContext(new FlowNamespaceContext(true));
			for(XMLEvent e : this.eventList)
			{
				writer.add(e);
			}
			writer.close();
			// The DOMResult holds a Document, and its root element is the entry itself.
			this.node = ((Document)domResult.getNode()).getDocumentElement();
		}
		return this.node;
	}
	
	private String getEntryValueByName(String localName)
	{
		try
		{
			NodeList nl = this.getNode().getElementsByTagNameNS("http://www.w3.org/2005/Atom", localName);
			// getElementsByTagNameNS searches all descendants in document order, so a nested
			// element with the same name can match. An absent element gives null.
			return nl.getLength() > 0 ? nl.item(0).getTextContent() : null;
		}
		catch(Exception e)
		{
			// Any failure, including an XMLStreamException while building the node, is logged as a
			// warning and turned into a null value.
			logger.log(Level.WARNING, e.getMessage(), e);
			return null;
		}
	}
	
	public String getTitle()
	{
		return this.getEntryValueByName("title");
	}
	
	public String getID()
	{
		return this.getEntryValueByName("id");
	}
	
	public Date getUpdated()
	{
		// A missing updated element passes null on to DateUtil.parseDate.
		return DateUtil.parseDate(this.getEntryValueByName("updated"));
	}

	@Override
	public QName getName()
	{
		// The name is fixed to the Atom entry QName, whatever the wrapped element's name.
		// Attributes and namespaces still come from the wrapped event.
		return FeedConstants.ATOM10_ENTRY_QN;
	}
}
