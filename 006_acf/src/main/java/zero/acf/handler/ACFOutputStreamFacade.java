/*
 * An OutputStream installed as the response stream that postpones choosing its real target until
 * the first write, flush or close, when the outgoing Content-Type is known. initOutputStream makes
 * that choice once: an HTML filter stream, a JSON filter stream, or the parent stream unchanged.
 * Every later call forwards to the chosen stream. The parent stream and sink writer captured at
 * construction are handed to whichever filter stream is built.
 */
package zero.acf.handler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.acf.html.HTMLACFOutputStream;
import zero.acf.json.JsonACFOutputStream;
import zero.acf.util.ACFUtil;
import zero.core.context.GlobalContext;

public class ACFOutputStreamFacade extends OutputStream {

	private static final String CLASS_NAME = ACFOutputStreamFacade.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	private OutputStream parent;

	private Writer sink;

	/**
	 * This field is null until the first forwarded call and is never reassigned after that.
	 */
	private OutputStream delegatedStream;
	private boolean filterJsonDuringEncodeInConfig;
	private ArrayList<String> contentTypesInConfig;
	private String configFileInConfig;

	public ACFOutputStreamFacade(final OutputStream parent, final Writer sink,
			final boolean filterJsonDuringEncodeInConfig,
			final ArrayList<String> contentTypesInConfig,
			final String configFileInConfig) {

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "<init>", "parent[" + parent
					+ "] " + "filterJsonDuringEncode["
					+ filterJsonDuringEncodeInConfig + "] "
					+ "contentTypesInConfig[" + contentTypesInConfig + "] "
					+ "configFileInConfig [" + configFileInConfig + "]");
		}
		this.parent = parent;
		this.sink = sink;
		this.filterJsonDuringEncodeInConfig = filterJsonDuringEncodeInConfig;
		this.contentTypesInConfig = contentTypesInConfig;
		this.configFileInConfig = configFileInConfig;
	}

	@Override
	public void close() throws IOException {
		// OutputStream's own close does nothing. initOutputStream then runs so that a response
		// closed without any write still resolves a delegate and closes it.
		super.close();
		initOutputStream();
		this.delegatedStream.close();
	}

	@Override
	public void flush() throws IOException {
		super.flush();
		initOutputStream();
		this.delegatedStream.flush();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		initOutputStream();
		this.delegatedStream.write(b, off, len);
	}

	@Override
	public void write(byte[] b) throws IOException {
		initOutputStream();
		this.delegatedStream.write(b);
	}

	@Override
	public void write(int b) throws IOException {
		initOutputStream();
		this.delegatedStream.write(b);
	}

	/**
	 * The choice is driven by the first outgoing Content-Type header, defaulting to "text/html;
	 * charset=utf-8". For example, a listed "text/html" gets HTMLACFOutputStream, a listed
	 * "application/json" gets JsonACFOutputStream unless the JSON flag is set, and an unlisted
	 * type gets the parent.
	 */
	private void initOutputStream() {
		if (delegatedStream != null) {
			return;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "initOutputStream",
					"init ouput stream");
		}
		final String contentType = (String) GlobalContext.zget(
				"/request/headers/out/Content-Type#0",
				"text/html; charset=utf-8");
		boolean acfRequired = ACFUtil.checkContentType(contentType,
				contentTypesInConfig);
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "initOutputStream",
					"content type->" + contentType + " acf required->"
							+ acfRequired);
		}
		if (acfRequired) {
			// A JSON body goes to the JSON filter, every other listed type to the HTML filter.
			if (contentType.toLowerCase().indexOf("json") < 0) {
				delegatedStream = new HTMLACFOutputStream(parent, sink,
						contentType, contentTypesInConfig, configFileInConfig);
			} else {
				// In JSON-during-encode mode, the body passes through unchanged. The handler
				// recorded the outbound settings for that mode instead.
				if (filterJsonDuringEncodeInConfig) {
					delegatedStream = parent;
				} else {
					delegatedStream = new JsonACFOutputStream(parent, sink,
							contentType, contentTypesInConfig,
							configFileInConfig);
				}
			}
		} else {
			delegatedStream = parent;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "initOutputStream",
					"delegatedStream->" + delegatedStream);
		}
	}
}
