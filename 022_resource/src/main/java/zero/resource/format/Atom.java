/*
 * Converts between resource Members and Atom XML using the Abdera library. It parses a stream into
 * an element, turns an entry back into a Member, and renders one Member as an entry or a list of
 * Members as a feed. Entry and feed ids come from request values read through GlobalContext, and
 * member content travels as XOXO through GUtils.instance in both directions. Feed building reuses
 * the two-argument entry builder with one factory, so every entry in a feed comes from the same
 * Abdera factory. Parse failures surface as DataParseException and conversion failures as
 * DataFormatException.
 */
package zero.resource.format;

import java.io.InputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.Abdera;
import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.parser.stax.FOMFactory;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.resource.Collection;
import zero.resource.Member;
import zero.resource.Type;
import zero.resource.exceptions.DataFormatException;
import zero.resource.exceptions.DataParseException;
import zero.resource.utils.GUtils;
import zero.resource.utils.Messages;
import zero.util.ListFactory;
import zero.util.MapFactory;

public class Atom {

	// constants
	
	private static final String ATOM_FEED_TITLE = "atom_feed_title";
	private static final String SELF = "self";
	private static final String ATOM_SUMMARY = "atom_summary";
	private static final String ATOM_AUTHOR_NAME = "atom_author_name";
	private static final String ATOM_TITLE = "atom_title";
	private static final String EDIT = "edit";
	private static final String REL = "rel";
	private static final String SLASH = "/";
	private static final String QUERY_DELIM = "?";
	private static final String PARSE_ATOM_ENTRY = "parse_atom_entry";
	private static final String FIELD_NAME = "field_name";
	private static final String UPDATED = "updated";
	private static final String ID = "id";

	private static final String CLASS_NAME = Atom.class.getCanonicalName();
	private static final Logger logger = 
		Logger.getLogger(CLASS_NAME, "zero.resource.messages");
	
	// static methods

	public static Element from_input_stream(InputStream is){
		
		final String METHOD_NAME = "from_input_stream";
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, is);
		
		Element result = null;
		
		try {
			
			// The caller gets the document root element, whatever element type the input holds.
			result = 
				new Abdera().getParser().parse(is).getRoot();
			
		} catch (Exception e){
			
			// Any parser failure becomes a DataParseException carrying only the message; the
			// original exception is not attached as a cause.
			throw new DataParseException(e.getMessage());
			
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		
		return result;
			
	}
	
	@SuppressWarnings("unchecked")
	public static Member atomEntryToMember(Entry entry, Type type){
		
		final String METHOD_NAME = "atomEntryToMember";
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { entry, type });
		
		Member member = null;
		
		// A type declaring a calculated field named parse_atom_entry receives the raw Entry under
		// that single key and does its own parsing.
		if (type.getCalculatedFields().keySet().contains(PARSE_ATOM_ENTRY)){
			
			Map<String, Object> kwargs = 
					MapFactory
						.create(PARSE_ATOM_ENTRY, entry);
			// This branch sits outside the try, so an exception thrown by this Member constructor
			// is not converted to DataFormatException.
			member =
				new Member(type, kwargs);
			
		} else {
			
			try {
				
				Map<String, Object> dataMap =
						new LinkedHashMap<String, Object>();
	
				// A null map skips the copy, leaving dataMap empty, so every field below is passed
				// as null.
				Map<String, Object> contentMap = 
						getXOXOAsMap(entry);
				
				if (contentMap != null){
					
					// Keys already present in dataMap are kept. Because dataMap starts empty here,
					// every content entry is copied.
					Set<String> dataMapKeys = dataMap.keySet();
					for (Map.Entry<String,Object> mapEntry : contentMap.entrySet()){
						String key = mapEntry.getKey();
						if (!dataMapKeys.contains(key))
							dataMap.put(key, mapEntry.getValue());
					}
					
				}
	
				Map<String, Object> valueMap = 
						new LinkedHashMap<String, Object>();
				// Only fields declared on the type are passed on, in the type's field order, and
				// id and updated are left out. Example: fields id, name, updated with content
				// {name: Ann, extra: 1} give {name: Ann}; a declared field missing from the
				// content would be passed as null.
				for (String field_name : type.getFields().keySet()){
					if (!ListFactory
							.create(new String[]{ ID, UPDATED })
							.contains(field_name))
					valueMap.put(field_name, dataMap.get(field_name));
				}
				member = 
					new Member(type, valueMap);
				
			} catch (Exception e){
				
				// Only the message is kept, so the original stack trace is lost.
				throw new DataFormatException(e.getMessage());
				
			}
						
		}
		
		Member result = member;
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, member);
		return result;
			
	}
	
	@SuppressWarnings("rawtypes")
	public static Map getXOXOAsMap(Entry entry){
		
		final String METHOD_NAME = "getXOXOAsMap";
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, entry);
		
		Map result = 
				GUtils.instance.getXOXOAsMap(entry);
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		
		return result;
		
	}
	
	public static Entry memberToAtomEntry(Member member){

		final String METHOD_NAME = "memberToAtomEntry";
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, member);

		// Each call builds a fresh Abdera instance. The cast throws ClassCastException if its
		// default factory is not a FOMFactory.
		Abdera abdera = 
				new Abdera();
		FOMFactory abderaFactory = 
				(FOMFactory) abdera.getFactory();

		Entry result = 
				memberToAtomEntry(member, abderaFactory);
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, result);

		return result;

	}

	public static Entry memberToAtomEntry(Member member, Factory abderaFactory){

		final String METHOD_NAME = "memberToAtomEntry";
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { member, abderaFactory });

		Entry entry = null;

		try {

			entry = 
					abderaFactory.newEntry();

			// Example: a memberPrefix of /people and an id of 7 give the id /people/7, a plain
			// link /people/7?format_as=atom, and an edit link /people/7.
			String id = 
					GlobalContext.zget("/request/zrm/memberPrefix") + SLASH + member.getProperty(ID);
			
			entry.setId(id);

			String linkUri = 
					id + QUERY_DELIM + "format_as=atom";
			
			entry.addLink(linkUri);
			entry.addLink(id, EDIT);

			// updated, atom_title and atom_author_name must all be non-null. A null updated or
			// title throws, and that is wrapped as a DataFormatException below.
			Date updated = 
					(Date) member.getProperty(UPDATED);
			
			entry.setUpdated(updated);

			String atom_title = 
					member.getProperty(ATOM_TITLE).toString();
			
			entry.setTitle(atom_title);

			String atom_author_name = 
					member.getProperty(ATOM_AUTHOR_NAME).toString();
			
			entry.addAuthor(atom_author_name);

			String atom_content = 
					getMemberAsXOXO(member);
			
			// The XOXO string from GUtils is set as XHTML content. This is the same format
			// atomEntryToMember reads back through getXOXOAsMap.
			entry.setContentAsXhtml(atom_content);

			if (logger.isLoggable(Level.FINER)){
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_ENTRY_ID", id);
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_ENTRY_LINK", linkUri);
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_ENTRY_UPDATED", updated);
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, ATOM_TITLE, atom_title);
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_ENTRY_AUTHOR_NAME", atom_author_name);
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_ENTRY_CONTENT", atom_content);
			}

			// The summary is written only when atom_summary is a calculated field of the type; a
			// plain field with that name is not used.
			if (member.getType().getCalculatedFields().containsKey(ATOM_SUMMARY)){
				String atom_summary = 
						member.getProperty(ATOM_SUMMARY).toString();
				entry.setSummary(atom_summary);
				if (logger.isLoggable(Level.FINER)){
					LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_ENTRY_SUMMARY", atom_summary);
				}
			}

			return entry;

		} catch (DataFormatException e){
			
			throw e;
			
		} catch (Exception e){
			
			// Any other failure, such as a null title or a non-Date updated value, is wrapped with
			// the ENTRY_TO_MEMBER message and keeps the original as its cause.
			throw new DataFormatException(Messages.__("ENTRY_TO_MEMBER"), e);
			
		} finally {

			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, entry);

		}

	}

	private static String getMemberAsXOXO(Member member){

		final String METHOD_NAME = "getMemberAsXOXO";
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, member);
		
		String result = 
				GUtils.instance.getMemberAsXOXO(member);
		
		String xoxo = result;
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		
		return xoxo;
		
	}
	
	public static Feed collectionToAtomFeed(List<Member> data, Collection collection){
		
		final String METHOD_NAME = "collectionToAtomFeed";
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { data, collection });
		
		Abdera abdera = new Abdera();
		Factory abderaFactory = (FOMFactory) abdera.getFactory();
		Feed result = collectionToAtomFeed(data, collection, abderaFactory);
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		
		return result;

	}

	public static Feed collectionToAtomFeed(List<Member> data, Collection collection, Factory abderaFactory){

		final String METHOD_NAME = "collectionToAtomFeed";
		if (logger.isLoggable(Level.FINER))
	        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { data, collection, abderaFactory });

		Feed feed = null;

		try {

			// The one factory passed in is reused for the feed and for every entry added to it.
			feed = abderaFactory.newFeed();

			String id = 
					(String) GlobalContext.zget("/request/zrm/collectionUri");

			feed.setId(id);

			feed.addLink(id, SELF);

			// The feed's updated time is copied from the first entry only, not the latest of all
			// entries. An empty list leaves it unset.
			Date feed_updated = null;
			for (Member member : data){
				// One failing member aborts the whole feed, because its DataFormatException passes
				// through the first catch unchanged.
				Entry entry = memberToAtomEntry(member, abderaFactory);
				feed.addEntry(entry);
				if (feed_updated == null)
					feed_updated = entry.getUpdated();
			}
			if (feed_updated != null){
				feed.setUpdated(feed_updated);
				if (logger.isLoggable(Level.FINEST)){
				    LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "ATOM_UPDATED", feed_updated);
				}
			}

			// A null title value throws NullPointerException here. That exception is wrapped below
			// as FEED_FAILED together with the collection and data.
			String feed_title = 
				collection.propertyMissing(ATOM_FEED_TITLE).toString();

			feed.setTitle(feed_title);

			if (logger.isLoggable(Level.FINER)){
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_ID", id);
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_LINK", id);
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, ATOM_TITLE, feed_title);
			}

			return feed;

		} catch (DataFormatException e){

			throw e;

		} catch (Exception e){

			throw new DataFormatException(Messages.___2("FEED_FAILED", collection, data), e);

		} finally {

			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, feed);

		}

	}
	
}
