package com.ibm.trl.acf.impl.html.xpath;

/**
 * <p>A linked list that Automata uses both as a list it walks by its entries and as a stack.
 * add appends; remove takes out the entry named by current when set (and clears it), else the
 * last entry. A removed entry keeps its next link, so a walk can go on past it.</p>
 */
public class SimpleList
{
	SimpleEntry first;
	SimpleEntry last;
	SimpleEntry current;
	int size;

	public void add(Object item)
	{
		SimpleEntry e = new SimpleEntry(item);
		if (last == null)
			first = e;
		else
		{
			last.next = e;
			e.prev = last;
		}
		last = e;
		size++;
	}

	public Object remove()
	{
		SimpleEntry e = (current != null) ? current : last;
		current = null;
		if (e == null)
			return null;
		if (e.prev == null)
			first = e.next;
		else
			e.prev.next = e.next;
		if (e.next == null)
			last = e.prev;
		else
			e.next.prev = e.prev;
		size--;
		return e.item;
	}

	public boolean contains(Object item)
	{
		for (SimpleEntry e = first; e != null; e = e.next)
		{
			if (e.item == item)
				return true;
		}
		return false;
	}
}
