/*
 * Presents an XMLEventReader through the cursor-style XMLStreamReader interface. Each call to next
 * pulls one event and unpacks it into cached fields: name, attributes, namespace declarations and
 * text. Every query method then answers from those fields. A private namespace stack is pushed on
 * each start element and popped on each end element, so prefix lookups see the declarations in
 * scope. Values from the XML declaration are kept once read and stay available for the rest of the
 * document. getEventType advances to the first event by itself if nothing has been read yet.
 */
package zero.assemble.flow.stream.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XMLStreamEventReader implements XMLStreamReader
{

  public XMLStreamEventReader(XMLEventReader reader)
  {
    this.reader = reader;
  }

  private XMLEventReader reader = null;

  public void close() throws XMLStreamException
  {
    reader.close();

  }

  /**
   * Per-event cache. Every call to next(XMLEvent) clears these fields before refilling them, so
   * values from the previous event cannot leak through.
   */
  private XMLEvent currentEvent = null;
  private List<Attribute> currentAttributeList = new ArrayList<Attribute>();
  private List<Namespace> currentNamespaceList = new ArrayList<Namespace>();
  private String currentText = null;
  private QName currentQN = null;

  /**
   * Filled only when a start-document event passes through next, and left unchanged by later
   * events.
   */
  private String characterEncodingScheme = null;
  private String version = null;
  private boolean standalone = false;
  private boolean standaloneSet = false;

  /**
   * Starts with the xml and xmlns bindings already in place. Element scopes are stacked on top of
   * them as start tags are read.
   */
  private NamespaceContextImpl namespaceContext = new NamespaceContextImpl();

  public int getAttributeCount()
  {
    return currentAttributeList.size();
  }

  public String getAttributeLocalName(int index)
  {
    return getAttributeName(index).getLocalPart();
  }

  private Attribute getAttribute(int index)
  {
    return currentAttributeList.get(index);
  }

  public QName getAttributeName(int index)
  {
    return getAttribute(index).getName();
  }

  public String getAttributeNamespace(int index)
  {
    return getAttributeName(index).getNamespaceURI();
  }

  public String getAttributePrefix(int index)
  {
    return getAttributeName(index).getPrefix();
  }

  public String getAttributeType(int index)
  {
    return getAttribute(index).getDTDType();
  }

  public String getAttributeValue(int index)
  {
    return getAttribute(index).getValue();
  }

  public String getAttributeValue(String namespaceURI, String localName)
  {
    // QName equality compares namespace URI and local part, not prefix. The first matching
    // attribute wins, and null is returned when none matches.
    QName qn = new QName(namespaceURI, localName);
    String result = null;
    for (Iterator<Attribute> iterator = currentAttributeList.iterator(); iterator.hasNext();)
    {
      Attribute attr = iterator.next();
      if (attr.getName().equals(qn))
      {
        result = attr.getValue();
        break;
      }
    }
    return result;

  }

  public String getCharacterEncodingScheme()
  {
    return characterEncodingScheme;
  }

  /**
   * Reads straight from the wrapped reader, then moves the cached state onto the matching end
   * element that the reader consumed.
   */
  public String getElementText() throws XMLStreamException
  {
    String text = reader.getElementText();
    next(XMLEventFactory.newInstance().createEndElement(currentQN, currentNamespaceList.iterator()));
    return text;
  }

  public String getEncoding()
  {
    return characterEncodingScheme;
  }

  public int getEventType()
  {
    // Before any event has been read, asking for the type pulls the first event. An
    // XMLStreamException at that point is printed and reported as 0.
    if (currentEvent == null)
    {
      try
      {
        return next();
      }
      catch (XMLStreamException ex)
      {
        ex.printStackTrace();
        return 0;
      }
    }
    else if (currentEvent.isCharacters() && ((Characters) currentEvent).isWhiteSpace())
    {
      // Whitespace-only character data is reported as SPACE rather than CHARACTERS. As a result,
      // isCharacters is false for such text while isWhiteSpace is true.
      return SPACE;
    }
    else
    {
      return currentEvent.getEventType();
    }
  }

  public String getLocalName()
  {
    return getName().getLocalPart();
  }

  public Location getLocation()
  {
    // No position information is tracked, so no location is available.
    return null;
  }

  public QName getName()
  {
    return currentQN;
  }

  public NamespaceContext getNamespaceContext()
  {
    return namespaceContext;
  }

  public int getNamespaceCount()
  {
    return currentNamespaceList.size();
  }

  private Namespace getNamespace(int index)
  {
    return currentNamespaceList.get(index);
  }

  /**
   * A null prefix is treated as the default prefix; the current element's own declarations are
   * searched first, then enclosing ones.
   */
  private String getNamespaceByPrefix(String prefix)
  {
    if (prefix == null)
      prefix = "";
    String result = null;
    // The list is null for events other than start and end elements. In that case only the
    // enclosing scopes in namespaceContext are searched.
    if (currentNamespaceList != null)
    for (Iterator<Namespace> iterator = currentNamespaceList.iterator(); iterator.hasNext();)
    {
      Namespace ns = iterator.next();
      if (ns.getPrefix().equals(prefix))
      {
        result = ns.getNamespaceURI();
        break;
      }
    }
    // Falls back to the scope stack, which includes the xml and xmlns bindings at its base.
    if (result == null)
      result = namespaceContext.getNamespaceURI(prefix);
    return result;
  }

  public String getNamespacePrefix(int index)
  {
    return getNamespace(index).getPrefix();
  }

  /**
   * Namespace URI of the current element's name; null if the event has no name.
   */
  public String getNamespaceURI()
  {
    return currentQN == null ? null : currentQN.getNamespaceURI();
  }

  public String getNamespaceURI(String prefix)
  {
    return getNamespaceByPrefix(prefix);
  }

  public String getNamespaceURI(int index)
  {
    return getNamespace(index).getNamespaceURI();
  }

  public String getPIData()
  {
    String result = null;
    // For any other event type both PI getters return null rather than throwing.
    if (currentEvent.isProcessingInstruction())
    {
      result = ((ProcessingInstruction) currentEvent).getData();
    }
    return result;
  }

  public String getPITarget()
  {
    String result = null;
    if (currentEvent.isProcessingInstruction())
    {
      result = ((ProcessingInstruction) currentEvent).getTarget();
    }
    return result;
  }

  public String getPrefix()
  {
    return getName().getPrefix();
  }

  public Object getProperty(String name) throws IllegalArgumentException
  {
    return null;
  }

  public String getText()
  {
    return currentText;
  }

  public char[] getTextCharacters()
  {
    // Builds a new array from the cached text each time, which is why getTextStart can always
    // return 0.
    return getText().toCharArray();
  }

  public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException
  {
    if (targetStart < 0 || length < 0 || sourceStart < 0)
      throw new IndexOutOfBoundsException();
    String text = getText();
    // The target-side bounds are checked against the target array's length.
    if (targetStart > target.length || (targetStart + length) > target.length)
      throw new IndexOutOfBoundsException();
    // A request longer than the remaining text is cut back. For example, with text "hello",
    // sourceStart 3 and length 10, the length becomes 2: "lo" is copied and 2 is returned. The
    // target must still have room for the full requested length, since that check ran before this
    // one.
    if ((sourceStart + length) > text.length())
      length = text.length() - sourceStart;
    getText().getChars(sourceStart, sourceStart + length, target, targetStart);
    return length;
  }

  public int getTextLength()
  {
    return getText().length();
  }

  public int getTextStart()
  {
    // The arrays from getTextCharacters() start at the first character, so the offset is always 0.
    return 0;
  }

  public String getVersion()
  {
    return version;
  }

  public boolean hasName()
  {
    return currentQN != null;
  }

  public boolean hasNext() throws XMLStreamException
  {
    return reader.hasNext();
  }

  public boolean hasText()
  {
    return getText() != null;
  }

  public boolean isAttributeSpecified(int index)
  {
    return false;
  }

  public boolean isCharacters()
  {
    // Because whitespace is reported as SPACE, this is false for whitespace-only character data.
    return getEventType() == XMLStreamReader.CHARACTERS;
  }

  public boolean isEndElement()
  {
    return getEventType() == XMLStreamReader.END_ELEMENT;
  }

  public boolean isStandalone()
  {
    return standalone;
  }

  public boolean isStartElement()
  {
    return getEventType() == XMLStreamReader.START_ELEMENT;
  }

  public boolean isWhiteSpace()
  {
    return getEventType() == XMLStreamReader.SPACE;
  }

  public int next() throws XMLStreamException
  {
    XMLEvent event = reader.nextEvent();
    return next(event);
  }

  /**
   * Central state update used by next, nextTag and getElementText. It records the event, resets
   * every cached field, and then fills only the fields that this kind of event carries.
   */
  private int next(XMLEvent event) throws XMLStreamException
  {
    currentEvent = event;
    currentText = null;
    currentNamespaceList = null;
    currentAttributeList.clear();
    currentQN = null;

    if (currentEvent.isCharacters())
    {
      currentText = ((Characters) currentEvent).getData();
    }
    else if (currentEvent instanceof Comment)
    {
      currentText = ((Comment) currentEvent).getText();
    }
    else if (currentEvent.isStartElement())
    {
      StartElement start = (StartElement) currentEvent;
      // The new scope's list is also exposed as the current element's own declarations, for
      // getNamespaceCount and the index-based getters.
      currentNamespaceList = namespaceContext.push(start.getNamespaces());
      for (Iterator<Attribute> iterator = start.getAttributes(); iterator.hasNext();)
      {
        currentAttributeList.add(iterator.next());
      }
      currentQN = start.getName();
    }
    else if (currentEvent.isEndElement())
    {
      // The popped list is the one pushed by the matching start element. The end event therefore
      // exposes the same declarations as its start, while the scope stack no longer contains them.
      currentNamespaceList = namespaceContext.pop();

      currentQN = ((EndElement) currentEvent).getName();
    }
    else if (currentEvent.isStartDocument())
    {
      // These document-level values are kept after this event, unlike the per-event fields cleared
      // above.
      StartDocument start = (StartDocument) currentEvent;
      characterEncodingScheme = start.getCharacterEncodingScheme();
      version = start.getVersion();
      standalone = start.isStandalone();
      standaloneSet = start.standaloneSet();
    }
    // Returned through getEventType so that whitespace text comes back as SPACE.
    return getEventType();
  }

  public int nextTag() throws XMLStreamException
  {
    // The wrapped reader skips any whitespace, comments or processing instructions itself. Only
    // the tag it stops on passes through next(XMLEvent) and updates the cached state.
    XMLEvent event = reader.nextTag();
    return next(event);
  }

  public void require(int type, String namespaceURI, String localName) throws XMLStreamException
  {
    // Compares the raw event type, not getEventType. A whitespace-only text event therefore
    // matches CHARACTERS here, not SPACE.
    if (currentEvent.getEventType() != type)
      throw new XMLStreamException("event type not matched");

    if (namespaceURI != null)
    {
      if (currentQN == null || !namespaceURI.equals(currentQN.getNamespaceURI()))
        throw new XMLStreamException("namespaceURI not matched");
    }

    if (localName != null)
    {
      if (currentQN == null || !localName.equals(currentQN.getLocalPart()))
        throw new XMLStreamException("localName not matched");
    }

  }

  public boolean standaloneSet()
  {
    return standaloneSet;
  }

  /**
   * Namespace scopes kept as a stack of lists, one list per open element, with the shared base
   * list at the bottom. Lookups walk from the top down, so an inner declaration hides an outer one
   * that uses the same prefix.
   */
  private static class NamespaceContextImpl implements NamespaceContext
  {
    List<List<Namespace>> stack = new ArrayList<List<Namespace>>();
    /**
     * Shared by every instance and pushed by reference. No code here adds to it after the static
     * block.
     */
    private static List<Namespace> base = new ArrayList<Namespace>();
    static
    {
      XMLEventFactory eventFactory = XMLEventFactory.newInstance();
      base.add(eventFactory.createNamespace("xml", "http://www.w3.org/XML/1998/namespace"));
      base.add(eventFactory.createNamespace("xmlns", "http://www.w3.org/2000/xmlns/"));
    }

    public NamespaceContextImpl()
    {
      // The bottom scope is the base list, so the xml and xmlns prefixes always resolve.
      push(base);
    }

    public List<Namespace> push(Iterator<Namespace> iterator)
    {
      // A fresh list is pushed even when the element declares nothing. Each start element then
      // adds exactly one level, which keeps it balanced against the pop done at its end element.
      List<Namespace> nsList = new ArrayList<Namespace>();
      if (iterator != null && iterator.hasNext())
      {
        do
        {
          nsList.add(iterator.next());
        }
        while (iterator.hasNext());
      }
      push(nsList);
      return nsList;
    }

    public void push(List<Namespace> list)
    {
      stack.add(list);
    }

    public List<Namespace> pop()
    {
      // Removes and returns the innermost scope.
      return stack.remove(stack.size() - 1);
    }

    public String getNamespaceURI(String prefix)
    {
      // A null prefix is looked up as the default prefix.
      if (prefix == null)
        prefix = "";
      for (int i = stack.size() - 1; i >= 0; i--)
      {
        List<Namespace> nsList = stack.get(i);
        for (Iterator<Namespace> iterator = nsList.iterator(); iterator.hasNext();)
        {
          Namespace ns = iterator.next();
          if (ns.getPrefix().equals(prefix))
          {
            return ns.getNamespaceURI();
          }
        }
      }
      return null;
    }

    public String getPrefix(String namespace)
    {
      // Returns the prefix from the innermost scope that binds this URI, or null if no scope does.
      for (int i = stack.size() - 1; i >= 0; i--)
      {
        List<Namespace> nsList = stack.get(i);
        for (Iterator<Namespace> iterator = nsList.iterator(); iterator.hasNext();)
        {
          Namespace ns = iterator.next();
          if (ns.getNamespaceURI().equals(namespace))
          {
            return ns.getPrefix();
          }
        }
      }
      return null;
    }

    public Iterator getPrefixes(String namespaceURI)
    {
      // A null URI is rejected with IllegalArgumentException.
      if (namespaceURI == null)
        throw new IllegalArgumentException();

      // A set is used so that a prefix bound to the URI in several scopes appears only once.
      Set<String> prefixSet = new HashSet<String>();

      for (int i = stack.size() - 1; i >= 0; i--)
      {
        List<Namespace> nsList = stack.get(i);
        for (Iterator<Namespace> iterator = nsList.iterator(); iterator.hasNext();)
        {
          Namespace ns = iterator.next();
          if (ns.getNamespaceURI().equals(namespaceURI))
          {
            prefixSet.add(ns.getPrefix());
          }
        }
      }

      return prefixSet.iterator();
    }
  }

}
