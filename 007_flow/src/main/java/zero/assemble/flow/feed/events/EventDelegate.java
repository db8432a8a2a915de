/*
 * Implements XMLEvent by forwarding each method to one wrapped event. Subclasses can then stand in
 * for a parsed event, change chosen methods, and still be written by StAX writers. The wrapped
 * event is set either by the constructor or later through setEvent. Until it is set, every
 * forwarded call throws a NullPointerException.
 */
package zero.assemble.flow.feed.events;

import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class EventDelegate implements XMLEvent
{
	private XMLEvent event;
	
	/**
	 * Leaves the event null, so a subclass must call setEvent before any other method is used.
	 * DateTime does this.
	 */
	protected EventDelegate()
	{
	}
	
	protected EventDelegate(XMLEvent event)
	{
		this.event = event;
	}
	
	protected void setEvent(XMLEvent event)
	{
		this.event = event;
	}
	
	/**
	 * The as* methods return the wrapped event's view, not this delegate, so overrides in a
	 * subclass are bypassed on that path.
	 */
	public Characters asCharacters()
	{
		return this.event.asCharacters();
	}
	
	public EndElement asEndElement()
	{
		return this.event.asEndElement();
	}
	
	public StartElement asStartElement()
	{
		return this.event.asStartElement();
	}

	public int getEventType()
	{
		return this.event.getEventType();
	}

	public Location getLocation()
	{
		return this.event.getLocation();
	}

	public QName getSchemaType()
	{
		return this.event.getSchemaType();
	}

	public boolean isAttribute()
	{
		return this.event.isAttribute();
	}

	public boolean isCharacters()
	{
		return this.event.isCharacters();
	}

	public boolean isEndDocument()
	{
		return this.event.isEndDocument();
	}

	public boolean isEndElement()
	{
		return this.event.isEndElement();
	}

	public boolean isEntityReference()
	{
		return this.event.isEntityReference();
	}

	public boolean isNamespace()
	{
		return this.event.isNamespace();
	}

	public boolean isProcessingInstruction()
	{
		return this.event.isProcessingInstruction();
	}

	public boolean isStartDocument()
	{
		return this.event.isStartDocument();
	}

	public boolean isStartElement()
	{
		return this.event.isStartElement();
	}

	public void writeAsEncodedUnicode(Writer writer) throws XMLStreamException
	{
		this.event.writeAsEncodedUnicode(writer);
	}
	
	/**
	 * Subclasses cast this to the event type they wrapped, for example StartElement or Characters.
	 */
	protected XMLEvent getEvent()
	{
		return this.event;
	}
}
