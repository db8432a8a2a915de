package zero.core.connection.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.core.security.util.Base64;

/**
 * Utilities to help with MIME message encoding.
 */
public class MIMEUtilities 
{
	private static final String CLASS_NAME = MIMEUtilities.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME);

	public static final String DEFAULT_MIME_CHARSET = "UTF-8";
	
	public static final String MIME_VERSION					= "MIME-Version";
	public static final String MIME_VERSION_VAL				= "1.0";
	public static final String CONTENT_TRANSFER_ENCODING	= "Content-Transfer-Encoding";
	public static final String CONTENT_TYPE					= "Content-Type";
	public static final String CONTENT_LENGTH				= "Content-Length";
	public static final String LAST_MODIFIED				= "Last-Modified";
	public static final String BASE64						= "base64";

	private static final char[] HEX_CHARS = { 
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private static final String ENCODED_WORD_PREFIX = "=?UTF-8?Q?";
	private static final String ENCODED_WORD_SUFFIX = "?=";

	/**
	 * Encode a String using quoted-printable UTF-8 Content Transfer Encoding.
	 * There is no line limit to the result returned.
	 * 
	 * @param line
	 *            A line to encode.
	 * @return The result.
	 */
	public static String toQuotedPrintable(String line) 
	{
		// The StringBuilder overload encodes in place; this copies so the caller's String is
		// untouched.
		StringBuilder lineBuilder = new StringBuilder(line);
		toQuotedPrintable(lineBuilder);
		return lineBuilder.toString();
	}

	/**
	 * Encode a String using quoted-printable UTF-8 Content Transfer Encoding.
	 * Replace the input with the encoded result.
	 * There is no line limit to the result returned.
	 * 
	 * @param line
	 *            A line to encode.
	 */
	public static void toQuotedPrintable(StringBuilder line) 
	{
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "toQuotedPrintable","line:{0}", line);
		}

		doQuotedPrintableEncoding(line, false, 0);

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "toQuotedPrintable","result:{0}", line);
		}
	}
	
	/**
	 * Encode a String using quoted-printable UTF-8 Content Transfer Encoding and wrap in an MIME encoded word.
	 * 
	 * @param value A line to encode.
	 * @param lineIndex The position currently in the line for which the encoded word is to be added. 
	 * @return The result.
	 */
	public static String toEncodedWord(String value, int lineIndex)
	{
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "toEncodedWord","value:{0} lineIndex:{1}",new Object[]{value,lineIndex});
		}

		StringBuilder encodedWord = new StringBuilder(value);
		doQuotedPrintableEncoding(encodedWord, true, lineIndex);
		String result = encodedWord.toString();

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "toEncodedWord","result:{0}", result);
		}
		
		return result;
	}
	
	/**
	 * Encode a String using quoted-printable UTF-8 Content Transfer Encoding and wrap in an MIME encoded word,
	 * but only if it is necessary to do so to accurately represent the passed in string.
	 * 
	 * @param value A line to encode.
	 * @param lineIndex The position currently in the line for which the encoded word is to be added. 
	 * @return The result.
	 */
	public static String toEncodedWordIfNecessary(String value, int lineIndex)
	{
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "toEncodedWordIfNecessary","value:{0} lineIndex:{1}",new Object[]{value,lineIndex});
		}

		boolean is7bitASCII = true;
		for(int i=0; i<value.length() && is7bitASCII; i++)
		{
			char c = value.charAt(i);
			// Only printable ASCII 32..126 counts. Tabs, control characters and any non-ASCII char
			// force encoding.
			is7bitASCII = c>=32 && c<127;
		}
		
		boolean hasLeadingSpace = value.length() > 0 && value.charAt(0) == ' ';
		// Requiring length > 1 means a single space counts only as leading, not also as trailing.
		// The result, encoding, is the same either way.
		boolean hasTrailingSpace = value.length() > 1 && value.charAt(value.length()-1) == ' ';

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger,Level.FINEST, CLASS_NAME, "toEncodedWordIfNecessary",
					"is7bitASCII:{0} hasLeadingSpace:{1} hasTrailingSpace:{2}",new Object[]{is7bitASCII,hasLeadingSpace,hasTrailingSpace});
		}

		// Plain printable ASCII without edge spaces is returned unchanged and unwrapped, so it
		// uses no encoded-word overhead.
		if (is7bitASCII && !hasLeadingSpace && !hasTrailingSpace) return value;
		
		return toEncodedWord(value, lineIndex);
	}
	
	private static void doQuotedPrintableEncoding(StringBuilder buffer, boolean isForEncodedWord, int lineIndex) 
	{
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "doQuotedPrintableEncoding",
					"buffer:{0} isForEncodedWord:{1} lineIndex:{2}",new Object[]{buffer, isForEncodedWord, lineIndex});
		}

		int cursor = 0;
		// segmentBase is where the current encoded-word line starts, counted in buffer positions.
		// Starting it at -lineIndex counts the text already on the line, so with lineIndex 20 the
		// first break comes 40 characters into the buffer, not 60.
		int segmentBase = -lineIndex;   // include the line index so that we can accurately inject encoded word breaks for words that span more than one line
		
		if (isForEncodedWord) {
			// Past column 40 the word starts on a folded continuation line. The inserted CRLF plus
			// space leaves segmentBase on that space, so the new line's length is counted from
			// column 0.
			if(lineIndex > 40)
			{
				buffer.insert(cursor, "\r\n ");
				cursor += 3;
				segmentBase = cursor-1;
			}
			buffer.insert(cursor, ENCODED_WORD_PREFIX);
			cursor += ENCODED_WORD_PREFIX.length();
			
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger,Level.FINEST, CLASS_NAME, "doQuotedPrintableEncoding",
						"Prefix added: buffer:{0} cursor:{1}",new Object[]{buffer, cursor});
			}
		}
		
		while (cursor < buffer.length()) {
			
			// The check runs before each code point, so a line can overrun 60 by one encoded code
			// point (up to 12 characters for a 4-byte sequence). An encoded code point's "=XX"
			// groups are never split across a break.
			if(isForEncodedWord && cursor - segmentBase >= 60)  // close the encoded word and continue on a new folded line
			{
				// Each break closes the word with "?=", folds with CRLF, and reopens on the next
				// line after a single space. segmentBase is set to the space, so each continuation
				// line counts its own length.
				buffer.insert(cursor, ENCODED_WORD_SUFFIX + "\r\n");
				cursor += ENCODED_WORD_SUFFIX.length() + 2;
				segmentBase = cursor;
				buffer.insert(cursor, " "+ENCODED_WORD_PREFIX);
				cursor += ENCODED_WORD_PREFIX.length() + 1;
				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger,Level.FINEST, CLASS_NAME, "doQuotedPrintableEncoding",
							"Break added: buffer:{0} cursor:{1}",new Object[]{buffer, cursor});
				}
			}

			int codePoint = buffer.codePointAt(cursor);
			int codePointSize = Character.charCount(codePoint);
			
			try
			{
				byte[] utf8Representation = String.valueOf(Character.toChars(codePoint)).getBytes("UTF-8");
				
				// Any multi-byte UTF-8 sequence is encoded whole. For a single byte, '=' and
				// characters outside 0x20..0x7E must always be escaped.
				boolean requiresEncoding = utf8Representation.length > 1;
				requiresEncoding |= utf8Representation[0] > 0x7e;
				requiresEncoding |= utf8Representation[0] < 0x20;
				requiresEncoding |= utf8Representation[0] == '=';
				// A space at the very start or end of the buffer is escaped so it is not lost as
				// leading or trailing whitespace. Inside an encoded word this index refers to the
				// prefixed buffer, so the letters-and-digits rule below is what catches spaces
				// there.
				requiresEncoding |= (cursor == 0 || cursor == buffer.length()-1) && utf8Representation[0] == ' ';
				if (isForEncodedWord) {
					// Inside an encoded word only ASCII letters and digits are left as they are.
					// Everything else, including space, '?' and '_', becomes =XX.
					requiresEncoding |= (utf8Representation[0] < '0' || utf8Representation[0] > '9') 
							&& (utf8Representation[0] < 'A' || utf8Representation[0] > 'Z') 
							&& (utf8Representation[0] < 'a' || utf8Representation[0] > 'z');
					
				}

				if (requiresEncoding) {
					StringBuilder encoding = new StringBuilder();

					for (byte b : utf8Representation) {
						encoding.append('=');
						// The mask drops sign extension, so a byte such as 0xC3 (-61 as a Java
						// byte) gives "C" and "3", that is "=C3".
						encoding.append(HEX_CHARS[(b & 0xf0) >> 4]);
						encoding.append(HEX_CHARS[b & 0x0f]);
					}

					buffer.replace(cursor, cursor + codePointSize, encoding.toString());
					// The cursor moves past the inserted escape minus the original chars; line 216
					// then adds codePointSize back. For "é" (1 char, 2 bytes), the "=C3=A9"
					// written in its place moves the cursor 6 positions.
					cursor += encoding.length() - codePointSize;
					if (_logger.isLoggable(Level.FINEST)) {
						LogHelper.log(_logger,Level.FINEST, CLASS_NAME, "doQuotedPrintableEncoding",
								"Encoded codepoint: buffer:{0} cursor:{1}",new Object[]{buffer, cursor});
					}
				}
			}
			catch (UnsupportedEncodingException e)
			{
				LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "doQuotedPrintableEncoding", e.toString(), e);
			}
			
			cursor += codePointSize;
		}
		
		if (isForEncodedWord) {
			buffer.append(ENCODED_WORD_SUFFIX);
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger,Level.FINEST, CLASS_NAME, "doQuotedPrintableEncoding",
						"Suffix added: buffer:{0} cursor:{1}",new Object[]{buffer, cursor});
			}
		}

	}
	
	/**
	 * <p>Examine the headers passed in and determine the 
	 * charset from the Content-Type header.</p>
	 * 
	 * <p>Use the passed in default if this cannot be done.</p>
	 * 
	 * @param headers The http headers to inspect.
	 * @param defaultCharset The charset to use if one cannot be found.
	 * 
	 * @return The character encoding to use.
	 */
	public static String getCharacterEncoding(Map<String, List<Object>> headers, String defaultCharset)
	{
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "getCharacterEncoding","headers:{0} defaultCharset:{1}",new Object[]{headers,defaultCharset});
		}

		String charset = defaultCharset;
		// Header names are matched ignoring case. Only the first value of the first matching entry
		// is inspected.
		Map.Entry<String, List<Object>> contentType = CollectionUtilities.getFirstIngoreCase(headers, CONTENT_TYPE);
		
		if (contentType != null && contentType.getValue().size() > 0)
		{
			charset = getCharacterEncoding(contentType.getValue().get(0).toString(),charset);
		}
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "getCharacterEncoding","charset:{0}",charset);
		}

		return charset;
	}
	
	/**
	 * <p>Examine the Content-Type header passed in and determine the 
	 * charset.</p>
	 * 
	 * <p>Use the passed in default if this cannot be done.</p>
	 * 
	 * @param contentTypeHeaderValue The Content-Type header's value.
	 * @param defaultCharset The charset to use if one cannot be found.
	 * 
	 * @return The character encoding to use.
	 */
	public static String getCharacterEncoding(String contentTypeHeaderValue, String defaultCharset)
	{
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER,CLASS_NAME,"getCharacterEncoding","contentTypeHeaderValue:{0} defaultCharset:{1}",
					new Object[]{contentTypeHeaderValue,defaultCharset});
		}

		if(contentTypeHeaderValue != null)
		{
			for(String contentTypeHeaderParameter : contentTypeHeaderValue.split(";"))
			{
				// A value holding a second '=' splits into more than two pieces and is skipped.
				// The first non-empty charset parameter wins, and a quoted empty value falls back
				// to the default.
				String[] nameValuePair = contentTypeHeaderParameter.split("=");
				
				if(nameValuePair.length == 2 &&
						"charset".equalsIgnoreCase(nameValuePair[0].trim()))
				{
					String charset = stripQuotes(nameValuePair[1].trim());
					if (charset.length() > 0) {
						if (_logger.isLoggable(Level.FINER)) {
							LogHelper.log(_logger,Level.FINER, CLASS_NAME, "getCharacterEncoding","charset:{0}",charset);
						}
	
						return charset;
					}
				}
			}
		}
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "getCharacterEncoding","default result:{0}",defaultCharset);
		}

		return defaultCharset;
	}
	
	private static String stripQuotes(String value)
	{
		if (value == null) return null;
		if (value.length() > 1)
		{
			char first = value.charAt(0);
			char last = value.charAt(value.length()-1);
			
			// Only matching single or double quotes around a value of two or more characters are
			// removed. A lone quote character is returned as it is.
			if ( first == last && 
					( first == '\'' || first == '"') )
				return value.substring(1,value.length()-1);
		}
		
		return value;
	}

	public static String getContentType(String contentTypeHeaderValue) 
	{
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "getContentType","contentTypeHeaderValue:{0}",new Object[]{contentTypeHeaderValue});
		}

		String result = null;
		if(contentTypeHeaderValue != null)
		{
			String[] segments = contentTypeHeaderValue.split(";");
			// split always yields at least one element, so the media type is present even with no
			// parameters. For "text/plain; charset=x" the result is "text/plain".
			result = segments[0].trim();
		}
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "getContentType","contentTypeHeaderValue:{0} result:{1}",new Object[]{contentTypeHeaderValue,result});
		}

		return result;
	}

	public static void base64EncodeToWriter(Writer writer, Object body, String contentType, String defaultCharset) throws IOException 
	{
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "base64EncodeToWriter","writer:{0} body:{1} contentType:{2} defaultCharset:{3}",
					new Object[]{writer,body,contentType,defaultCharset});
		}

		if (body != null)
		{
			// The body's bytes come from the charset in the part's content type, falling back to
			// defaultCharset.
			InputStream bodyStream = DataUtilities.convertToInputStream(body, getCharacterEncoding(contentType, defaultCharset));
			Base64.encode(bodyStream, writer, true);
			writer.flush();
		}
	}
}
