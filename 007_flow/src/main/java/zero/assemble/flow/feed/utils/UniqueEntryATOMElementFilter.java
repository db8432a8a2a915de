/*
 * Derives a deduplication key from the entry's Atom child named at construction. For link, the key
 * is the href of the first link whose rel is missing, empty or alternate; for any other name, it
 * is the text of the first such element.
 */
package zero.assemble.flow.feed.utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zero.assemble.flow.feed.events.Entry;

public class UniqueEntryATOMElementFilter extends UniqueEntryBaseFilter {

	private String elemName;
	
	public UniqueEntryATOMElementFilter(String elemName) {
		this.elemName = elemName;
	}
	
	
	@Override
	public String getValue(Entry entry) throws Exception {		
		NodeList nodeList = entry.getNode().getElementsByTagNameNS("http://www.w3.org/2005/Atom", elemName);
		String value = null;
		
		if (nodeList != null && nodeList.getLength() > 0) {
			if (elemName.equals("link")) {
				for(int i=0; i<nodeList.getLength();i++) {
					Element link = (Element)nodeList.item(i);					
					String rel = link.getAttribute("rel");					
					// DOM getAttribute returns an empty string for a missing attribute, so the
					// length check is what matches an absent rel.
					if (rel == null || rel.equals("alternate") || rel.length() == 0) {
						value = link.getAttribute("href");
						break;
					}
				}				
			} else {
				value = nodeList.item(0).getTextContent();
			}
		}
		
		return value;
	}
	
	
}
