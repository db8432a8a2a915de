/*
 * Orders ATOM entries by the text of one element in the Atom namespace, leaving
 * EntryValueComparator to parse that text into the chosen value type. With the two-argument
 * constructor, "published" and "updated" compare as date-times and every other name compares as a
 * string.
 */
package zero.assemble.flow.feed.utils.impl;

import java.io.Serializable;

import org.w3c.dom.NodeList;

import zero.assemble.flow.feed.events.Entry;
import zero.assemble.flow.feed.utils.ValueType;

/**
 * This comparator is used to compare two ATOM XML entries based on an specified
 * element value
 * 
 */
public class ATOMElementComparator extends EntryValueComparator implements
		Serializable {
	private static final long serialVersionUID = -6927018809048072300L;
	private String elemName;

	private static ValueType getElementType(String elemName) {
		ValueType type = ValueType.STRING;
		// The match is exact and case-sensitive, so "updated" gives DATETIME and "Updated" or
		// "title" give STRING; a null name throws NullPointerException here.
		if (elemName.equals("published") || elemName.equals("updated")) {
			type = ValueType.DATETIME;
		}
		return type;
	}

	public ATOMElementComparator(String elemName, boolean ascend) {
		this(elemName, getElementType(elemName), ascend);
	}

	public ATOMElementComparator(String elemName, ValueType type, boolean ascend) {
		super(type, ascend);
		this.elemName = elemName;
	}

	protected String getStringValue(Entry entry) throws Exception {
		NodeList nodeList = entry.getNode().getElementsByTagNameNS(
				"http://www.w3.org/2005/Atom", elemName);
		String value = null;
		// getElementsByTagNameNS searches all descendants of the entry node, and only the first
		// match in document order is used; with no match the value stays null and no comparable
		// value is produced for the entry.
		if (nodeList != null && nodeList.getLength() > 0) {
			value = nodeList.item(0).getTextContent();
		}
		return value;
	}

}
