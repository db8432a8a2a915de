package zero.atom;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Service;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.URIUtils;

/**
 * Renders the Atom object stored at ATOM_OUTPUT to the request output stream. If nothing is stored
 * there, it writes nothing and only logs a warning.
 */
public class AtomRenderer {

	private static final String CLASS_NAME = AtomRenderer.class.getCanonicalName();
	
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages"); //$NON-NLS-1$
	
	// Constants -------------------------------------------------------------
	
	/** If an Atom entry or feed is in the GlobalContext at this key, then we should render it. */
	public static final String ATOM_OUTPUT = "/request/atom/output"; //$NON-NLS-1$
	
	// Public ----------------------------------------------------------------
	
	public void onRender() {
		// Get the Atom entry/feed to be rendered.
		Object objectToRender = GlobalContext.zget(ATOM_OUTPUT);
		if (objectToRender != null) {
			try {
				// If a Content-Type hasn't been set yet, then pick something appropriate based on the Atom object.
				if (!GlobalContext.zcontains("/request/headers/out/Content-Type")) { //$NON-NLS-1$
					// The Content-Type is chosen only when none has been set, so an explicit
					// header always wins. A Service gets the service document type, and any other
					// object gets the Atom type.
					if (Service.class.isInstance(objectToRender)) {
						GlobalContext.zput("/request/headers/out/Content-Type", "application/atomsvc+xml"); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						// Assume either entry or feed.
						GlobalContext.zput("/request/headers/out/Content-Type", "application/atom+xml"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				
				// Transform our object to an Atom document.
				boolean isFeed = (objectToRender instanceof List<?> || objectToRender instanceof Map<?, ?>[]);
				// A List or a Map array becomes a feed, so the request URI is itself the
				// collection URI. A single Map is an entry, so its URI is trimmed back to the
				// collection URI.
				String feedUri = getCollectionUri(isFeed);
				Document<Element> doc = AtomUtils.fromObject(objectToRender, feedUri, getFeedTitle());
				
				// Write the entry/feed/service to the output stream.
				doc.writeTo((OutputStream)GlobalContext.zget("/request/outputStream")); //$NON-NLS-1$
			} catch (IOException e) {
				// Internal error while writing the output.
				GlobalContext.zput("/request/status", 500); //$NON-NLS-1$
				// The 500 status is stored before rethrowing, so it is already in the context when
				// the unchecked exception propagates.
				throw new RuntimeException(e);
			}
		} else {
			// Nothing is written to the output stream in this case.
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onRender", "MISSING_OUTPUT", ATOM_OUTPUT); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	// Private ---------------------------------------------------------------
	
	/**
	 * Return the feed URI.
	 * 
	 * @param isFeed True if feed, false if single entry.
	 * @return uri
	 */
	private String getCollectionUri(boolean isFeed) {
		// An explicit feedUri in the context overrides any URI derived from the request.
		String feedUri = (String)GlobalContext.zget("/request/atom/feedUri"); //$NON-NLS-1$
		if (feedUri == null){
			if (!isFeed) {
				// Remove the entry ID to create the feed URI.
				String requestedUri = URIUtils.getRequestedUri();
				// This drops the last path segment. For example, "/people/42" becomes "/people".
				feedUri = requestedUri.substring(0, requestedUri.lastIndexOf('/'));
			} else {
				feedUri = URIUtils.getRequestedUri();
			}
		}
		return feedUri;
	}
	
	/**
	 * Return the (human readable) feed title. If not explicitly set, this defaults to the URI.
	 * 
	 * @return feedTitle
	 */
	private String getFeedTitle() {
		String title = (String)GlobalContext.zget("/request/atom/feedTitle"); //$NON-NLS-1$
		// The title fallback always derives the URI as a feed, so it is the full requested URI
		// even when rendering a single entry.
		if (title == null) {
			// If we haven't set a title, use the feed URI as the default.
			title = getCollectionUri(true);
		}
		return title;
	}
	
}
