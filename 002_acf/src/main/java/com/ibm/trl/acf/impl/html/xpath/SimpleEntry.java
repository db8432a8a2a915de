package com.ibm.trl.acf.impl.html.xpath;

/**
 * <p>An entry of a SimpleList.</p>
 */
public class SimpleEntry
{
	Object item;
	SimpleEntry next;
	SimpleEntry prev;

	SimpleEntry(Object item)
	{
		this.item = item;
	}
}
