/*
 * Creates the three factories once, when the class loads, and hands the same objects to every
 * caller through instance.
 */
package zero.assemble.flow.stream.utils;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * The shared StAX factories of the flow engine; the input factory resolves no external entities.
 */
public class StAXUtils
{
	public static final StAXUtils instance = new StAXUtils();

	private final XMLInputFactory inputFactory;

	private final XMLOutputFactory outputFactory;

	private final XMLEventFactory eventFactory;

	private StAXUtils()
	{
		inputFactory = XMLInputFactory.newInstance();
		// This is set on the shared factory before any use, so every reader it creates inherits
		// the setting. Changing properties later would affect all callers.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		outputFactory = XMLOutputFactory.newInstance();
		eventFactory = XMLEventFactory.newInstance();
	}

	public XMLInputFactory getInputFactory()
	{
		return inputFactory;
	}

	public XMLOutputFactory getOutputFactory()
	{
		return outputFactory;
	}

	public XMLEventFactory getEventFactory()
	{
		return eventFactory;
	}
}
