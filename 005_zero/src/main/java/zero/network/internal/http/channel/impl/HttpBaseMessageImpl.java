package zero.network.internal.http.channel.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The headers of an HTTP message, kept in arrival order. Names are matched ignoring case.
 */
public abstract class HttpBaseMessageImpl {

	/**
	 * A list, not a map, so repeated headers keep their order and every value.
	 */
	protected final List<String[]> headers = new ArrayList<String[]>();

	public void appendHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	/** Replaces every value of the header with the one given. */
	public void setHeader(String name, String value) {
		// The new value goes last, not where the old one stood.
		removeHeader(name);
		appendHeader(name, value);
	}

	public void removeHeader(String name) {
		headers.removeIf(h -> h[0].equalsIgnoreCase(name));
	}

	public boolean containsHeader(String name) {
		return getHeaderAsString(name) != null;
	}

	public String getHeaderAsString(String name) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				// Only the first value of a repeated header.
				return h[1];
			}
		}
		return null;
	}

	public int getHeaderAsInteger(String name) {
		String v = getHeaderAsString(name);
		// Absent gives -1; a non-number throws NumberFormatException.
		return v == null ? -1 : Integer.parseInt(v.trim());
	}

	public Vector<String> getHeaderStringValues(String name) {
		Vector<String> v = new Vector<String>();
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				v.add(h[1]);
			}
		}
		return v;
	}

	public Vector<String> getAllHeaders() {
		Vector<String> names = new Vector<String>();
		for (String[] h : headers) {
			boolean seen = false;
			// Names come back once each, in the spelling first seen.
			for (String n : names) {
				seen |= n.equalsIgnoreCase(h[0]);
			}
			if (!seen) {
				names.add(h[0]);
			}
		}
		return names;
	}

	/** @return the header names and values, in order */
	public List<String[]> getHeaderList() {
		// The live list: changes to it change the message.
		return headers;
	}

	/** @return the Content-Length header (at most Integer.MAX_VALUE), or -1 if there is none or it is no number */
	public int getContentLength() {
		String v = getHeaderAsString("Content-Length");
		try {
			return v == null ? -1 : (int) Math.min(Long.parseLong(v.trim()), Integer.MAX_VALUE);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** @return whether the Transfer-Encoding header names chunked */
	public boolean isChunked() {
		for (String te : getHeaderStringValues("Transfer-Encoding")) {
			// A substring match, so "gzip, chunked" counts.
			if (te.toLowerCase().contains("chunked")) {
				return true;
			}
		}
		return false;
	}

	/** @return whether the Connection header lists the token (e.g. close, keep-alive) */
	public boolean hasConnectionToken(String token) {
		for (String c : getHeaderStringValues("Connection")) {
			// Comma-separated tokens, trimmed, so "Keep-Alive, Upgrade" lists upgrade.
			for (String t : c.split(",")) {
				if (t.trim().equalsIgnoreCase(token)) {
					return true;
				}
			}
		}
		return false;
	}
}
