package com.ibm.trl.acf.impl.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Canonicalizes a value the way a browser reads it, so that filter rules match encoded forms:
 * character and named entity references, %xx escapes, tab, newline and control characters that
 * browsers drop inside URLs, and base64 data: URIs. Decoding repeats until the value no longer
 * changes, so nested encodings are exposed too.
 */
public class Decoder {

	private static final Map<String, String> ENTITIES = new HashMap<String, String>();
	static {
		String[] names = { "lt", "<", "gt", ">", "amp", "&", "quot", "\"", "apos", "'", "nbsp", "\u00a0",
				"colon", ":", "tab", "\t", "newline", "\n", "lpar", "(", "rpar", ")", "sol", "/",
				"bsol", "\\", "semi", ";", "comma", ",", "period", ".", "equals", "=", "num", "#",
				"percnt", "%", "excl", "!", "quest", "?", "plus", "+", "lsqb", "[", "rsqb", "]",
				"lbrace", "{", "rbrace", "}", "grave", "`", "vert", "|", "ast", "*", "dollar", "$" };
		for (int i = 0; i < names.length; i += 2)
			ENTITIES.put(names[i], names[i + 1]);
	}

	private Decoder() {
	}

	public static String canonicalization(String value, String encoding, boolean dataSchema,
			boolean entityReference, boolean url, boolean whitespace) throws UnsupportedEncodingException {
		if (value == null)
			return null;
		if (encoding == null || encoding.length() == 0)
			encoding = "utf-8";
		if (url && !Charset.isSupported(encoding))
			throw new UnsupportedEncodingException(encoding);
		String prev;
		String ret = value;
		int rounds = 0;
		do {
			prev = ret;
			if (entityReference)
				ret = decodeEntities(ret);
			if (url)
				ret = decodePercent(ret, encoding);
			if (whitespace)
				ret = dropControls(ret);
			if (dataSchema)
				ret = decodeDataUri(ret, encoding);
		} while (!ret.equals(prev) && ++rounds < 8);
		return ret;
	}

	/** &#NN; &#xHH; (the semicolon optional) and the named references of the table. */
	static String decodeEntities(String s) {
		if (s.indexOf('&') < 0)
			return s;
		StringBuilder out = new StringBuilder(s.length());
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c != '&' || i + 1 >= len) {
				out.append(c);
				continue;
			}
			int j = i + 1;
			if (s.charAt(j) == '#') {
				j++;
				boolean hex = j < len && (s.charAt(j) == 'x' || s.charAt(j) == 'X');
				if (hex)
					j++;
				int start = j;
				while (j < len && Character.digit(s.charAt(j), hex ? 16 : 10) >= 0)
					j++;
				if (j == start || j - start > 8) {
					out.append(c);
					continue;
				}
				int cp = Integer.parseInt(s.substring(start, j), hex ? 16 : 10);
				if (!Character.isValidCodePoint(cp) || cp == 0)
					cp = 0xfffd;
				out.appendCodePoint(cp);
				if (j < len && s.charAt(j) == ';')
					j++;
				i = j - 1;
			} else {
				while (j < len && Character.isLetterOrDigit(s.charAt(j)))
					j++;
				String decoded = ENTITIES.get(s.substring(i + 1, j).toLowerCase());
				if (decoded == null) {
					out.append(c);
					continue;
				}
				out.append(decoded);
				if (j < len && s.charAt(j) == ';')
					j++;
				i = j - 1;
			}
		}
		return out.toString();
	}

	/** %HH sequences as bytes of the encoding; a % that starts no escape stays. */
	static String decodePercent(String s, String encoding) throws UnsupportedEncodingException {
		if (s.indexOf('%') < 0)
			return s;
		StringBuilder out = new StringBuilder(s.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			int hi = (c == '%' && i + 2 < len) ? Character.digit(s.charAt(i + 1), 16) : -1;
			int lo = hi >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
			if (lo >= 0) {
				bytes.write(hi * 16 + lo);
				i += 2;
				continue;
			}
			if (bytes.size() > 0) {
				out.append(new String(bytes.toByteArray(), encoding));
				bytes.reset();
			}
			out.append(c);
		}
		if (bytes.size() > 0)
			out.append(new String(bytes.toByteArray(), encoding));
		return out.toString();
	}

	/** Drops tab, CR, LF and the other control characters that browsers ignore inside a URL. */
	static String dropControls(String s) {
		StringBuilder out = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == 0x7f) {
				if (out == null)
					out = new StringBuilder(s.substring(0, i));
			} else if (out != null)
				out.append(c);
		}
		return out == null ? s : out.toString();
	}

	/** data:[type];base64,payload becomes data:[type],decoded-payload. */
	static String decodeDataUri(String s, String encoding) throws UnsupportedEncodingException {
		String t = s.trim();
		if (!t.regionMatches(true, 0, "data:", 0, 5))
			return s;
		int comma = t.indexOf(',');
		if (comma < 0)
			return s;
		String head = t.substring(0, comma);
		if (!head.toLowerCase().endsWith(";base64"))
			return s;
		try {
			byte[] data = Base64.getMimeDecoder().decode(t.substring(comma + 1));
			return head.substring(0, head.length() - 7) + "," + new String(data, encoding);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
