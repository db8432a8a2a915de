package zero.assemble.flow.feed.utils.impl;

import java.text.Collator;

import zero.assemble.flow.feed.events.Entry;
import zero.assemble.flow.feed.utils.EntryComparator;
import zero.assemble.flow.feed.utils.ValueType;
import zero.assemble.flow.util.DateUtil;

/**
 * This comparator is used to compare two entries based on a value which is extracted
 * from entry and parsed into specified type
 * 
 */
public abstract class EntryValueComparator extends EntryComparator {
	private ValueType type = ValueType.STRING;
	private static final Collator collator = Collator.getInstance();

	public EntryValueComparator(ValueType type, boolean ascend) {
		super(ascend);
		this.type = type;
	}

	protected abstract String getStringValue(Entry entry) throws Exception;

	/**
	 * Returns null when the extracted value is null, so the sort order of entries missing the
	 * value depends on how the superclass treats null.
	 */
	protected Comparable getComparableValue(Entry entry) {
		try {
			Comparable result = null;
			String value = getStringValue(entry);
			if (value != null) {
				// parse the value according to the configured type
				switch (type) {
				case STRING:
					// A collation key compares by the default locale's rules rather than by raw
					// character codes.
					result = collator.getCollationKey(value);
					break;
				case NUMBER:
					// A non-numeric value throws NumberFormatException here, which passes out of
					// the comparator unchanged and aborts the sort.
					result = Double.parseDouble(value);
					break;
				case DATETIME:
					result = DateUtil.parseDate(value);
					break;
				default:
					break;
				}
			}
			return result;
		} catch (Exception ex) {
			// Checked exceptions are wrapped so this method can be called from a Comparator, which
			// cannot declare them; runtime exceptions are rethrown as is.
			RuntimeException rex = null;
			if (ex instanceof RuntimeException) {
				rex = (RuntimeException) ex;
			} else {
				rex = new RuntimeException(ex);
			}
			throw rex;
		}
	}
}
