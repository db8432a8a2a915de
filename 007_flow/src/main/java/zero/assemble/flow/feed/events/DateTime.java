/*
 * Represents a date as a StAX character event, so a date value can travel in an event stream as
 * RFC 3339 text. Every constructor ends in the Date constructor, which builds the wrapped
 * Characters event from the formatted date and keeps the Date for getValue.
 */
package zero.assemble.flow.feed.events;

import java.util.Date;

import javax.xml.stream.events.Characters;

import zero.assemble.flow.stream.utils.StAXUtils;
import zero.assemble.flow.util.DateUtil;

public class DateTime extends EventDelegate implements Characters
{
	private final Date value;
	
	public DateTime(Date date)
	{
		// A null date becomes the current time. So if DateUtil.parseDate gives null for a string,
		// the event also carries "now".
		if(date == null)
		{
			date = new Date();
		}
		value = date;
		// The text is fixed when the object is built, so getData always matches getValue.
		Characters chars = StAXUtils.instance.getEventFactory().createCharacters(DateUtil.fromatRFC3339(value));
		this.setEvent(chars);
	}
	
	public DateTime(String dateText)
	{
		this(DateUtil.parseDate(dateText));
	}
	
	public DateTime(Characters chars)
	{
		// Only the event's text is used; its CDATA and whitespace flags come from the new event
		// instead.
		this(chars.getData());
	}
	
	public Date getValue()
	{
		return this.value;
	}

	private Characters getCharacters()
	{
		return (Characters)this.getEvent();
	}
	
	public String getData()
	{
		return this.getCharacters().getData();
	}
	
	public boolean isCData()
	{
		return this.getCharacters().isCData();
	}
	
	public boolean isIgnorableWhiteSpace()
	{
		return this.getCharacters().isIgnorableWhiteSpace();
	}
	
	public boolean isWhiteSpace()
	{
		return this.getCharacters().isWhiteSpace();
	}
}
