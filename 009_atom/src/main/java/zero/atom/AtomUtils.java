package zero.atom;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Category;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;
import org.apache.abdera.parser.stax.FOMFactory;

/**
 * This class contains utilities for converting objects into Atom entries or feeds.
 * 
 */
public class AtomUtils {

	/**
	 * addExtension and getExtension both build the same QName from this prefix and namespace.
	 * Changing either constant changes which extensions can be read back.
	 */
	public static final String ATOM_SIMPLE_EXTENSION_PREFIX = "zero"; //$NON-NLS-1$
	public static final String ATOM_SIMPLE_EXTENSION_NAMESPACE = "http://projectzero.org/namespace"; //$NON-NLS-1$
	
	/**
	 * These are the keys buildEntry handles itself, and they are never emitted as extensions. A
	 * newly handled key must be added here, or it will also be written as an extension and cast to
	 * String.
	 */
	private static final Set<String> _reservedKeys = new HashSet<String>();
	
	static {
		_reservedKeys.add("id"); //$NON-NLS-1$
		_reservedKeys.add("title"); //$NON-NLS-1$
		_reservedKeys.add("updated"); //$NON-NLS-1$
		_reservedKeys.add("authorname"); //$NON-NLS-1$
		_reservedKeys.add("content"); //$NON-NLS-1$
		_reservedKeys.add("contenttype"); //$NON-NLS-1$
		_reservedKeys.add("categorylabel"); //$NON-NLS-1$
		_reservedKeys.add("categoryterm"); //$NON-NLS-1$
		_reservedKeys.add("summary"); //$NON-NLS-1$
		_reservedKeys.add("summarytype"); //$NON-NLS-1$
	}
	
	// Public ----------------------------------------------------------------
	
	/**
	 * Convert <code>o</code> to an Atom document with <code>feedUri</code> acting as the base collection URI (i.e. for entries)
	 * and <code>feedTitle</code> acting as the human readable name for the feed.  The object may be in one
	 * of several forms:
	 * <ul>
	 * <li><code>Map&lt;String, Object&gt;</code> The key-values in the Map become fields in a newly created entry.</li>
	 * <li><code>List&lt;Map&lt;String, Object&gt;&gt;, Map&lt;String, Object&gt;[]</code> Each Map becomes an entry in a
	 * newly created feed.
	 * </li>
	 * <li><code>Element</code> The element's own document is returned directly.</li>
	 * </ul>
	 * For any case where a Map is specified, the following attributes must be
	 * present:
	 * <ul>
	 * 	<li><code>id</code></li>
	 * 	<li><code>title</code></li>
	 * 	<li><code>updated</code></li>
	 * 	<li><code>authorname</code></li>
	 * 	<li><code>content</code></li>
	 * </ul>
	 * Additionally, the following entries in the map are optional:
	 * <ul>
	 * 	<li><code>contenttype</code> Default is 'text'.  Allowed values are &quot;text&quot;, &quot;html&quot;, and &quot;xhtml&quot;.</li>
	 * 	<li><code>categorylabel</code></li>
	 * 	<li><code>categoryterm</code></li>
	 * 	<li><code>summary</code></li>
	 * 	<li><code>summarytype</code> Default is 'text'.  Allowed values are &quot;text&quot;, &quot;html&quot;, and &quot;xhtml&quot;.</li>
	 * </ul>
	 * Finally, any extra attribute keys with non-null values will be included as simple extensions; those values must be Strings.
	 * They then can be fetched back out via the
	 * {@link #getExtension(Entry, String)} method.
	 * <p>For the case of building an entry, the entry's edit link is defined as <code>feedUri</code> + '/' + <code>id</code>.
	 * 
	 * @see #getExtension(Entry, String)
	 * @param o
	 * @param feedUri
	 * @param feedTitle
	 * @return Atom document
	 */
	public static Document<Element> fromObject(Object o, String feedUri, String feedTitle) {
		// An Element is checked first and returned unchanged, so feedUri and feedTitle are ignored
		// for it.
		if (Element.class.isInstance(o)) {
			// We already have an Element, so just return its document.
			return ((Element)o).getDocument();
		}
		else if (Map.class.isInstance(o)) {
			// Convert a single map into a single entry.
			Entry entry = buildEntry((Map<String, Object>)o, feedUri + "/"); //$NON-NLS-1$
			return entry.getDocument();
		} else if (List.class.isInstance(o)) {
			List<Entry> entries = new ArrayList<Entry>();
			// Every list element is cast to a Map, so a non-Map element throws ClassCastException.
			// An empty list yields a feed with no entries.
			for (Map<String, Object> record : (List<Map<String, Object>>)o) {
				entries.add(buildEntry(record, feedUri + "/")); //$NON-NLS-1$
			}
			// Convert a list of maps into an Atom feed.
			Feed feed = buildFeed(entries, feedTitle, feedUri);
			return feed.getDocument();
		 } else if (Map[].class.isInstance(o)) {
			List<Entry> entries = new ArrayList<Entry>();
			for (Map<String, Object> record : (Map<String, Object>[])o) {
				entries.add(buildEntry(record, feedUri + "/")); //$NON-NLS-1$
			}
			// Convert an array of maps into an Atom feed.
			Feed feed = buildFeed(entries, feedTitle, feedUri);
			return feed.getDocument();
		} else {
			// We don't support the object type.
			throw new IllegalArgumentException("Unsupported object type:  " + o.getClass().getName()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Return the value of an extension in <code>entry</code> keyed by <code>name</code>.
	 * Implementation note:  this method just provides a simple pass through to the Abdera methods
	 * used for gathering simple extensions.
	 * 
	 * @param entry
	 * @param name
	 * @return value or null
	 */
	public static String getExtension(Entry entry, String name) {
		// Returns null when the entry has no extension with this name.
		return entry.getSimpleExtension(new QName(AtomUtils.ATOM_SIMPLE_EXTENSION_NAMESPACE, name, AtomUtils.ATOM_SIMPLE_EXTENSION_PREFIX));
	}
	
	/**
	 * Add an extension to <code>entry</code> where the may be fetched with the name
	 * <code>name</code> and the value <code>value</code>.
	 * Implementation note:  this method just provides a simple pass through to the Abdera methods
	 * used for adding simple extensions.
	 * 
	 * @param entry
	 * @param name
	 * @param value
	 */
	public static void addExtension(Entry entry, String name, String value) {
		entry.addSimpleExtension(new QName(AtomUtils.ATOM_SIMPLE_EXTENSION_NAMESPACE, name, AtomUtils.ATOM_SIMPLE_EXTENSION_PREFIX), value);
	}
	
	// Protected -------------------------------------------------------------
	
	/**
	 * Construct and return a populated Atom feed given the collection of entities, the feed's title, and the Atom feed URI.
	 * 
	 * @param entries
	 * @param feedTitle
	 * @param feedUri
	 * @return feed
	 */
	protected static Feed buildFeed(List<Entry> entries, String feedTitle, String feedUri) {
		// The feed id and its self link are both feedUri.
		FOMFactory factory = new FOMFactory();
		Feed feed = factory.newFeed();
		feed.setId(feedUri);
		feed.setTitle(feedTitle);
		// Feed self reference.
		Link link = feed.addLink(feedUri);
		link.setAttributeValue("rel", "self"); //$NON-NLS-1$ //$NON-NLS-2$
		Date feedUpdated = null;
		for (Entry entry : entries) {
			feed.addEntry(entry);
			// Determine the maximum update date of all the feed's entries.
			if (feedUpdated == null || feedUpdated.before(entry.getUpdated())) {
				feedUpdated = entry.getUpdated();
			}
		}
		feed.setUpdated(feedUpdated);
		return feed;
	}
	
	/**
	 * Construct and return a populated Atom entry given the map of attributes and the base URI (e.g. &lt;collection id&gt;/) for the entry.
	 * 
	 * @param data
	 * @param memberUriPrefix
	 * @return entry
	 */
	@SuppressWarnings("nls")
	protected static Entry buildEntry(Map<String, Object> data, String memberUriPrefix) {
		Entry entry = Abdera.getNewFactory().newEntry();
		// Note:  we expect the ID we have here to be just the object's record ID value (converted to a String).
		String memberUri = (memberUriPrefix != null ? memberUriPrefix : "") + getValue(data, "id").toString();
		entry.setId(memberUri);
		entry.setTitle((String)getValue(data, "title"));
		// The value must be a Date. Any other type throws ClassCastException.
		entry.setUpdated((Date)getValue(data, "updated"));
		entry.addAuthor((String)getValue(data, "authorname"));
		
		// Handling content and its type.
		String content = getValue(data, "content").toString();
		// We'll default to "text" if a content type is not specified.
		String contentType = getValue(data, "contenttype", Content.Type.TEXT).toString();
		buildContent(entry, content, contentType);
		
		// Entry edit link.
		Link link = entry.addLink(memberUri);
		link.setAttributeValue("rel", "edit");
		
		// A missing or null summary skips the summary entirely. A non-String value throws
		// ClassCastException.
		String summary = (String)getValue(data, "summary", null);
		if (summary != null) {
			// We default to a summary type of "text". 
			String summaryType = (String)getValue(data, "summarytype", Content.Type.TEXT.toString());
			buildSummary(entry, summary, summaryType);
		}
		
		// A category is added only when a term is present. A label without a term is dropped, and
		// because it is a reserved key it is not emitted as an extension either.
		String category = (String)getValue(data, "categoryterm", null);
		if (category != null) {
			Category newCategory = Abdera.getNewFactory().newCategory();
			newCategory.setTerm(category);
			String categoryLabel = (String)getValue(data, "categorylabel", null);
			if (categoryLabel != null) {
				newCategory.setLabel(categoryLabel);
			}
			entry.addCategory(newCategory);
		}
		
		// Any additional non-null key-values in the map get mapped as simple extensions (the value must be a string).
		for (Map.Entry<String, Object> mapEntry : data.entrySet()) {
			// Null values are skipped. Any other non-String value throws ClassCastException.
			if (!_reservedKeys.contains(mapEntry.getKey()) && mapEntry.getValue() != null) {
				addExtension(entry, mapEntry.getKey(), (String)mapEntry.getValue());
			}
		}
		
		return entry;
	}
	
	/**
	 * Return the value keyed by <code>key</code> from the map.
	 * This method enforces the requirement that all required keys must be in the supplied map.  If a
	 * key is missing, then an exception is thrown.
	 * 
	 * @param map
	 * @param key
	 * @return value
	 * @see #getValue(Map, String, Object)
	 */
	@SuppressWarnings("nls")
	protected static Object getValue(Map<String, Object> map, String key) {
		// A key mapped to null counts as missing and throws.
		Object o = map.get(key);
		if (o == null) {
			throw new RuntimeException("Missing required key:  " + key);
		}
		return o;
	}
	
	/**
	 * Same as {@link #getValue(Map, String)} except that this method enforces no requirement that
	 * the key is present.
	 * 
	 * @param map
	 * @param key
	 * @param defaultValue
	 * @return value, defaultValue, or null
	 * @see #getValue(Map, String)
	 */
	protected static Object getValue(Map<String, Object> map, String key, Object defaultValue) {
		Object o = map.get(key);
		// A key mapped to null returns defaultValue, the same as an absent key.
		if (o == null) {
			return defaultValue;
		}
		return o;
	}
	
	/**
	 * Set the content within Atom entry <code>entry</code> where it's string form is initially
	 * <code>content</code> with content type <code>contentType</code>.
	 * 
	 * @param entry
	 * @param content
	 * @param contentType One of &quot;text&quot;, &quot;html&quot;, or &quot;xhtml&quot;.
	 */
	@SuppressWarnings("nls")
	protected static void buildContent(Entry entry, String content, String contentType) {
		// The match ignores case. Any other string, including null, throws.
		if (Content.Type.TEXT.toString().equalsIgnoreCase(contentType)) {
			entry.setContent(content);
		} else if (Content.Type.HTML.toString().equalsIgnoreCase(contentType)) {
			entry.setContentAsHtml(content);
		} else if (Content.Type.XHTML.toString().equalsIgnoreCase(contentType)) {
			entry.setContentAsXhtml(content);
		} else {
			throw new RuntimeException("Invalid contenttype:  " + contentType + "; valid values:  " + Content.Type.TEXT.toString() +
					", " + Content.Type.HTML.toString() + ", " + Content.Type.XHTML.toString());
		}
	}
	
	/**
	 * Set the summary within Atom entry <code>entry</code> where it's string form is initially
	 * <code>summary</code> with summary type <code>summaryType</code>.
	 * 
	 * @param entry
	 * @param summary
	 * @param summaryType One of &quot;text&quot;, &quot;html&quot;, or &quot;xhtml&quot;.
	 */
	@SuppressWarnings("nls")
	protected static void buildSummary(Entry entry, String summary, String summaryType) {
		// The match ignores case, as for content types.
		if (Content.Type.TEXT.toString().equalsIgnoreCase(summaryType)) {
			entry.setSummary(summary);
		} else if (Content.Type.HTML.toString().equalsIgnoreCase(summaryType)) {
			entry.setSummaryAsHtml(summary);
		} else if (Content.Type.XHTML.toString().equalsIgnoreCase(summaryType)) {
			entry.setSummaryAsXhtml(summary);
		} else {
			throw new RuntimeException("Invalid summarytype:  " + summaryType + "; valid values:  " + Content.Type.TEXT.toString() +
					", " + Content.Type.HTML.toString() + ", " + Content.Type.XHTML.toString());
		}
	}
}
