/*
 * Builds immutable StAX event objects from the event an XMLStreamReader is currently positioned
 * on. allocate switches on the reader's event type and hands off to one private builder per kind.
 * Each builder copies the needed reader state into a call on one shared XMLEventFactory. The
 * reader is only queried, never advanced, so callers move the cursor themselves and call allocate
 * once per position. Event types without a builder raise XMLStreamException.
 */
package zero.assemble.flow.stream.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.DTD;
import javax.xml.stream.events.EndDocument;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.EntityReference;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.XMLEventAllocator;
import javax.xml.stream.util.XMLEventConsumer;

public class SimpleXMLEventAllocator implements XMLEventAllocator
{
  /**
   * One factory shared by every instance, taken from StAXUtils when the class is loaded.
   */
  private static XMLEventFactory eventFactory = StAXUtils.instance.getEventFactory();

  /**
   * Instances hold no per-use state, so the same object is handed back instead of a copy.
   */
  public XMLEventAllocator newInstance()
  {
    return this;
  }

  private List<Attribute> getAttributes(XMLStreamReader reader)
  {
    // Attributes are copied into factory-made Attribute objects so the event stays valid after the
    // reader moves on.
    int attributeCount = reader.getAttributeCount();
    List<Attribute> attrList = new ArrayList<Attribute>(attributeCount);
    for (int i = 0; i < attributeCount; i++)
    {
      QName qn = reader.getAttributeName(i);
      String value = reader.getAttributeValue(i);
      attrList.add(eventFactory.createAttribute(qn, value));
    }
    return attrList;
  }

  private List<Namespace> getNamespaces(XMLStreamReader reader)
  {
    int namespaceCount = reader.getNamespaceCount();
    List<Namespace> nsList = new ArrayList<Namespace>(namespaceCount);
    for (int i = 0; i < namespaceCount; i++)
    {
      String prefix = reader.getNamespacePrefix(i);
      String namespace = reader.getNamespaceURI(i);

      // A missing or empty prefix becomes a default-namespace declaration; any other prefix is
      // bound explicitly.
      if (prefix == null || prefix.equals(""))
        nsList.add(eventFactory.createNamespace(namespace));
      else
        nsList.add(eventFactory.createNamespace(prefix, namespace));
    }
    return nsList;
  }

  private StartElement allocateStartElement(XMLStreamReader reader) throws XMLStreamException
  {
    Iterator<Attribute> attrIterator = null;
    Iterator<Namespace> namespaceIterator = null;

    // With no attributes or no namespace declarations, null is passed instead of an empty
    // iterator, and the lists are never built.
    if (reader.getAttributeCount() > 0)
    {
      attrIterator = getAttributes(reader).iterator();
    }
    if (reader.getNamespaceCount() > 0)
    {
      namespaceIterator = getNamespaces(reader).iterator();
    }
    return eventFactory.createStartElement(reader.getName(), attrIterator, namespaceIterator);
  }

  private EndElement allocateEndElement(XMLStreamReader reader) throws XMLStreamException
  {
    // The end element is built from its name alone, with no namespace iterator.
    return eventFactory.createEndElement(reader.getName(), null);
  }

  private Characters allocateCharacters(XMLStreamReader reader) throws XMLStreamException
  {
    String result = reader.getText();
    // Whitespace-only text becomes a space event and anything else a plain characters event. This
    // is why both CHARACTERS and SPACE can share this builder.
    return reader.isWhiteSpace() ? eventFactory.createSpace(result) : eventFactory.createCharacters(result);
  }

  private Characters allocateCData(XMLStreamReader reader) throws XMLStreamException
  {
    return eventFactory.createCData(reader.getText());
  }

  private ProcessingInstruction allocatePI(XMLStreamReader reader) throws XMLStreamException
  {
    return eventFactory.createProcessingInstruction(reader.getPITarget(), reader.getPIData());
  }

  private Comment allocateComment(XMLStreamReader reader) throws XMLStreamException
  {
    return eventFactory.createComment(reader.getText());
  }

  private StartDocument allocateStartDocument(XMLStreamReader reader) throws XMLStreamException
  {
    return allocateXMLDeclaration(reader);
  }

  private EndDocument allocateEndDocument(XMLStreamReader reader) throws XMLStreamException
  {
    return eventFactory.createEndDocument();
  }

  private DTD allocateDTD(XMLStreamReader reader) throws XMLStreamException
  {
    return eventFactory.createDTD(reader.getText());
  }

  private EntityReference allocateEntityReference(XMLStreamReader reader) throws XMLStreamException
  {
    // Only the entity's name is carried over; its declaration is passed as null.
    return eventFactory.createEntityReference(reader.getLocalName(), null);
  }

  /**
   * Picks the most specific createStartDocument overload that the reader's values allow. For
   * example, encoding "UTF-8", version "1.0" and no standalone declaration give the two-argument
   * form. If encoding is null, the no-argument form is used even when a version was read.
   */
  private StartDocument allocateXMLDeclaration(XMLStreamReader reader) throws XMLStreamException
  {
    String encoding = reader.getCharacterEncodingScheme();
    String version = reader.getVersion();
    boolean standalone = reader.isStandalone();
    boolean standaloneSet = reader.standaloneSet();

    if (encoding != null && version != null && standaloneSet)
    {
      return eventFactory.createStartDocument(encoding, version, standalone);
    }
    else if (version != null && encoding != null)
    {
      return eventFactory.createStartDocument(encoding, version);
    }
    else if (encoding != null)
    {
      return eventFactory.createStartDocument(encoding);
    }
    else
    {
      return eventFactory.createStartDocument();
    }
  }

  public XMLEvent allocate(XMLStreamReader reader) throws XMLStreamException
  {
    // The reader's current event type decides the builder. Whitespace reported as SPACE ends in
    // the same path as CHARACTERS.
    switch (reader.getEventType())
    {
    case XMLStreamConstants.START_ELEMENT:
      return allocateStartElement(reader);
    case XMLStreamConstants.END_ELEMENT:
      return allocateEndElement(reader);
    case XMLStreamConstants.PROCESSING_INSTRUCTION:
      return allocatePI(reader);
    case XMLStreamConstants.CHARACTERS:
      return allocateCharacters(reader);
    case XMLStreamConstants.COMMENT:
      return allocateComment(reader);
    case XMLStreamConstants.SPACE:
      return allocateCharacters(reader);
    case XMLStreamConstants.START_DOCUMENT:
      return allocateStartDocument(reader);
    case XMLStreamConstants.END_DOCUMENT:
      return allocateEndDocument(reader);
    case XMLStreamConstants.ENTITY_REFERENCE:
      return allocateEntityReference(reader);
    case XMLStreamConstants.DTD:
      return allocateDTD(reader);
    case XMLStreamConstants.CDATA:
      return allocateCData(reader);

    // Types with no case here, such as standalone ATTRIBUTE or NAMESPACE events, are rejected and
    // the type number is put in the message.
    default:
      throw new XMLStreamException("Unable to allocate event[" + reader.getEventType() + "]!");
    }
  }

  public void allocate(XMLStreamReader reader, XMLEventConsumer consumer) throws XMLStreamException
  {
    // Builds the event for the current position and gives it straight to the consumer.
    consumer.add(allocate(reader));
  }

}
