/*
 * Rejects an entry whose key, obtained from a subclass's getValue, was already seen by this filter
 * instance; the set of seen keys grows for as long as the filter lives.
 */
package zero.assemble.flow.feed.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.feed.events.Entry;

public abstract class UniqueEntryBaseFilter extends EntryFilter {

    private static final String CLASS_NAME = UniqueEntryBaseFilter.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, UniqueEntryBaseFilter.class.getPackage().getName() + ".messages");

	
	private Set<String> values = new HashSet<String>();
	
	abstract public String getValue(Entry entry) throws Exception;
	
	
	@Override
	public boolean acceptEntry(Entry entry) {		
		boolean result = true;
		try {
			String value = getValue(entry);
			if (value != null) {
				if (values.contains(value)) {
					result = false;
				} else {
					values.add(value);				
				}
			}
			
		} catch (Exception ex) {
            // A null key or a failure in getValue lets the entry through. A failure is logged
            // under a key resolved from the package's messages bundle.
            logger.log(Level.WARNING, "EXCEPTION_IN_UNIQUE_FILTER",ex);
		}
		
		return result;
	}

	
}
