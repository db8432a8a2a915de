/*
 * Accepts the first n entries it is given and rejects every later one; an n of zero or less
 * accepts none.
 */
package zero.assemble.flow.feed.utils;

import zero.assemble.flow.feed.events.Entry;

public class TruncateEntryFilter extends EntryFilter {

	private int n = 0;
	private int i = 0;

	public TruncateEntryFilter(int n) {
		this.n = n;
	}

	@Override
	public boolean acceptEntry(Entry entry) {
		return i++ < n;
	}
}
