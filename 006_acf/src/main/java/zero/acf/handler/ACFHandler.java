/*
 * Installs active-content filtering for one request, using event settings read from GlobalContext.
 * onRequestBegin reads the targets, content types, rule file and JSON flag. For REQUEST, it
 * filters each request parameter in place and wraps /request/input in a command that decides on
 * first read. For RESPONSE, it replaces /request/outputStream and /request/writer with a facade
 * that picks a filter on first use. In JSON-during-encode mode, the content types and rule file
 * are also recorded under the /request/acf/inbound or outbound keys.
 */
package zero.acf.handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.acf.ACFException;
import zero.acf.ACFFactory;
import zero.acf.ACFProcessor;
import zero.acf.json.JsonACFInputStream;
import zero.acf.util.ACFUtil;
import zero.core.cfadapter.OutputStreamWriter;
import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;

public class ACFHandler {

	private static final String CLASS_NAME = ACFHandler.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * For REQUEST, the parameters are filtered before the input stream is wrapped, and the request
	 * side is set up before the response side when both targets are present.
	 */
	@SuppressWarnings("unchecked")
	public void onRequestBegin() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onRequestBegin");
		}
		final String targets = (String) GlobalContext
				.zget("/event/target");
		final ArrayList<String> contentTypes = (ArrayList<String>) GlobalContext
				.zget("/event/contentType");
		final String configFile = (String) GlobalContext
				.zget("/event/filterRuleFile");
		final boolean filterJsonDuringEncode = ((Boolean) GlobalContext
				.zget("/event/filterJsonDuringEncode")).booleanValue();
		try {
			// The targets string is underscore-separated. For example, "REQUEST_RESPONSE" yields
			// both tokens so both branches run, while "RESPONSE" installs only the output filter.
			final List<String> targetsList = Arrays
					.asList(targets.split("_"));
			if (targetsList.contains("REQUEST")) {
				filterHTTPRequestParameters(configFile);
				setRequestFilter(filterJsonDuringEncode, contentTypes,
						configFile);
			}
			if (targetsList.contains("RESPONSE")) {
				setResponseFilter(filterJsonDuringEncode, contentTypes,
						configFile);
			}
		} catch (ACFException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequestBegin",
					"FAILED_ACF_REGISTRATION", e);
			// An ACFException is logged and rethrown unchecked, so a failed filter setup stops the
			// event instead of letting the request run unfiltered.
			throw new RuntimeException(
					"FAILED_ACF_REGISTRATION", e);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onRequestBegin");
		}
	}

	/**
	 * Runs every request parameter through an HTML processor. A value is replaced in the context
	 * only when process reports that it filtered something; otherwise the original value stays.
	 */
	private final static void filterHTTPRequestParameters(String configFile)
			throws ACFException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "filterHTTPRequestParameters",
					new Object[] { configFile });
		}
		String contentType = (String) GlobalContext.zget(
				"/request/headers/in/Content-Type",
				"text/html; charset=utf-8");
		// The encoding must be taken from the real request Content-Type before the next line
		// overwrites it. For example, "application/json; charset=ISO-8859-1" still supplies its
		// charset here.
		final String encoding = ACFUtil.getEncoding(contentType);
		// Parameter values are always processed as HTML, whatever type the request body has.
		contentType = "text/html";
		final ACFProcessor processor = ACFFactory
				.getActiveContentProcessor(contentType, configFile);
		final List<String> paramsList = GlobalContext
				.zlist("/request/params");
		// Each list entry is used as a context key both to read the value and to write the
		// filtered value back.
		for (String param : paramsList) {
			final String paramValue = (String) GlobalContext.zget(param);
			final Reader reader = new StringReader(paramValue);
			final Writer sink = new StringWriter();
			boolean filtered = processor.process(reader, sink, encoding);
			if (filtered) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME,
						"filterHTTPRequestParameters", "Found active contents: "
								+ paramValue);
				GlobalContext.zput(param, sink.toString());
			} else {
				LogHelper.log(logger, Level.FINER, CLASS_NAME,
						"filterHTTPRequestParameters", "No active content: "
								+ paramValue);
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "filterHTTPRequestParameters");
		}
	}

	/**
	 * The request flag chooses the inbound keys (true) or the outbound keys (false) for the same
	 * two settings.
	 */
	private final static void setProperty4JsonStringFilter(
			final boolean request, final ArrayList<String> contentTypes,
			final String configFile) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "setProperty4JsonStringFilter",
					new Object[] { Boolean.valueOf(request), contentTypes,
							configFile });
		}
		if (request) {
			GlobalContext.zput("/request/acf/inbound/contentType", contentTypes);
			GlobalContext.zput("/request/acf/inbound/filterRuleFile",
					configFile);
		} else {
			GlobalContext.zput("/request/acf/outbound/contentType",
					contentTypes);
			GlobalContext.zput("/request/acf/outbound/filterRuleFile",
					configFile);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "setProperty4JsonStringFilter");
		}
	}

	/**
	 * Replaces /request/input with a command that holds the original stream. The Content-Type
	 * check is deferred until something reads the input.
	 */
	private static final void setRequestFilter(
			final boolean filterJsonDuringEncode,
			final ArrayList<String> contentTypes, final String configFile)
			throws ACFException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "setRequestFilter", new Object[] {
					Boolean.valueOf(filterJsonDuringEncode), contentTypes,
					configFile });
		}
		final InputStream is = (InputStream) GlobalContext
				.zget("/request/input");
		GlobalContext.zput("/request/input",
				new BaseCommandImpl() {
					Object value = null;
					InputStream originalIs = is;
					boolean filterJsonDuringEncodeInConfig = filterJsonDuringEncode;
					ArrayList<String> contentTypesInConfig = contentTypes;
					String configFileInConfig = configFile;

					@SuppressWarnings("unchecked")
					public <T> T get(ParsedURI parsedUri) {
						// The choice is made once and cached in value. Later gets return it
						// without checking the header again.
						if (value == null) {
							String contentType = (String) GlobalContext.zget(
									"/request/headers/in/Content-Type",
									"text/html; charset=utf-8");
							boolean acfRequired = ACFUtil.checkContentType(
									contentType, contentTypesInConfig);
							// An unlisted type gets the original stream. A listed type in
							// JSON-during-encode mode records the inbound settings and also gets
							// the original stream. Any other listed type gets the stream wrapped
							// in JsonACFInputStream.
							if (acfRequired) {
								if (filterJsonDuringEncodeInConfig) {
									setProperty4JsonStringFilter(true,
											contentTypesInConfig,
											configFileInConfig);
									value = originalIs;
								} else {
									value = new JsonACFInputStream(originalIs,
											contentType, contentTypesInConfig,
											configFileInConfig);
								}
							} else {
								value = originalIs;
							}
						}
						return (T) value;
					}

					@SuppressWarnings("unchecked")
					public <V, X> V put(ParsedURI parsedUri, X object) {
						this.value = object;
						return (V) this.value;
					}

					@SuppressWarnings("unchecked")
					public <T> T dump(ParsedURI parsedUri) {
						if (this.value == null) {
							return (T) "Value not Initialized";
						}
						return (T) this.value;
					}
				});
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "setRequestFilter");
		}
	}

	/**
	 * Captures the current stream and writer before replacing them, because the facade forwards to
	 * them. Outbound settings are recorded immediately here, unlike the request side, which
	 * records them at first read.
	 */
	private static final void setResponseFilter(
			final boolean filterJsonDuringEncode,
			final ArrayList<String> contentTypes, final String configFile)
			throws ACFException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "setResponseFilter", new Object[] {
					Boolean.valueOf(filterJsonDuringEncode), contentTypes,
					configFile });
		}
		final OutputStream outputStream = (OutputStream) GlobalContext
				.zget("/request/outputStream");
		final Writer sink = (Writer) GlobalContext
				.zget("/request/writer");
		if (filterJsonDuringEncode) {
			setProperty4JsonStringFilter(false, contentTypes, configFile);
		}
		final ACFOutputStreamFacade acfOutputStreamFacade = new ACFOutputStreamFacade(
				outputStream, sink, filterJsonDuringEncode, contentTypes,
				configFile);
		GlobalContext.zput("/request/outputStream",
				acfOutputStreamFacade);
		// The writer is rebuilt over the facade so that text written through /request/writer
		// passes the same filter as raw bytes.
		GlobalContext.zput("/request/writer", new PrintWriter(
				new OutputStreamWriter(acfOutputStreamFacade)));
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "setResponseFilter");
		}
	}
}
