package zero.core.connection.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Converters between Object bodies and String, byte[], InputStream and Reader. A null charset
 * means the platform default. Stream and Reader bodies are consumed, and most of them are closed.
 */
public class DataUtilities
{
	private static final String CLASS_NAME = DataUtilities.class.getCanonicalName();
	/** The static logger to log to */
	private static Logger _logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Converts any Object to a String. No attempt is made to convert Maps or Lists to formatted Strings.
	 * Uses the following types to convert to String:
	 * <ul>
	 * <li>null - <code>null</code></li>
	 * <li>String - <code>string</code></li>
	 * <li>Reader - all characters read from the reader, which is then closed</li>
	 * <li>InputStream - <code>convertToString(new InputStreamReader(in, charset or default), charset)</code></li>
	 * <li>byte[] - <code>new String(byte[])</code> or <code>new String(byte[], charset)</code></li>
	 * <li>Otherwise: <code>object.toString()</code></li>
	 * </ul>
	 * 
	 * @param body
	 *            The Object to render as a String
	 * @param charset
	 *            The Charset name to use for encoding, may be <code>null</code> (in which case default is used).
	 * @return The body as a String, may be <code>null</code> if the body is.
	 * @throws IOException
	 *             if there was a problem converting the body to a String
	 */
	public static String convertToString(Object body, String charset) throws IOException
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "convertToString", "body:{0} charset:{1}", new Object[] { body, charset });

		if (body == null)
			return null;

		if (body instanceof String)
			return (String) body;

		// A Reader body is read to its end and then closed, so the caller cannot reuse it
		// afterwards.
		if (body instanceof Reader)
		{
			char[] buffer = new char[8192];
			Reader in = (Reader) body;
			StringBuilder out = new StringBuilder();

			// Read all the text
			int len;
			while ((len = in.read(buffer)) > -1)
			{
				out.append(buffer, 0, len);
			} // while
			in.close();

			return out.toString();
		}

		if (body instanceof InputStream)
		{
			// The charset decodes the stream here. The recursive call then takes the Reader
			// branch, which closes the reader and with it the underlying stream.
			String s = convertToString((charset == null ? new InputStreamReader((InputStream) body) : new InputStreamReader((InputStream) body, charset)), charset);
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "convertToString", "string:{0}", s);

			return s;
		}

		if (body instanceof byte[])
		{
			String s = (charset == null ? new String((byte[]) body) : new String((byte[]) body, charset));
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "convertToString", "string:{0}", s);

			return s;
		}

		// Any other type, including maps and lists, falls back to toString and is not formatted.
		return body.toString();
	}

	/**
	 * Converts any Object to byte[]. No attempt is made to convert Maps or Lists to formatted Strings, and then to
	 * bytes.
	 * Uses the following types to convert to byte[]:
	 * <ul>
	 * <li>null - <code>null</code></li>
	 * <li>byte[] - <code>byte[]</code></li>
	 * <li>InputStream - <code>bytes = new byte[8192];</code>
	 * <code>in = new BufferedInputStream(in);</code>
	 * <code>out = new ByteArrayOutputStream(bytes.length);</code>
	 * <code>while ((read = in.read(bytes)) > -1)
	 * {
	 * out.write(bytes, 0, read);
	 * }
	 * out.flush();
	 * bytes=out.toByteArray();</code>
	 * </ul>
	 * Otherwise, we convert the Object to a String and then use <code>String.getBytes</code>.
	 * 
	 * @param body
	 *            The Object to render as a byte[], null gives null byte[]
	 * @param charset
	 *            The Charset name to use for encoding, may be <code>null</code> (in which case default is used).
	 * @return The byte array, may be <code>null</code> if the body is.
	 * @throws IOException
	 *             if there was a problem converting the body to a String
	 */
	public static byte[] convertToBytes(Object body, String charset) throws IOException
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "convertToBytes", "body:{0} charset:{1}", new Object[] { body, charset });

		byte[] bytes;
		int read;

		if (body == null)
			return null;

		if (body instanceof byte[])
			return (byte[]) body;

		// The stream is read fully and closed. The buffer starts at 8192 bytes and grows as the
		// data requires.
		if (body instanceof InputStream)
		{
			bytes = new byte[8192];

			InputStream in = new BufferedInputStream((InputStream) body);

			// Read all the bytes (e.g. from InputStream)
			ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
			while ((read = in.read(bytes)) > -1)
			{
				out.write(bytes, 0, read);
			}
			out.flush();
			out.close();
			in.close();

			bytes = out.toByteArray();

			if (_logger.isLoggable(Level.FINEST))
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "convertToBytes", "bytes:{0}", new Object[] { bytes });

			return bytes;
		}

		// Convert everything else to String, then getBytes
		String s = convertToString(body, charset);
		bytes = (charset == null ? s.getBytes() : s.getBytes(charset));

		if (_logger.isLoggable(Level.FINEST))
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "convertToBytes", "bytes:{0}", new Object[] { bytes });

		return bytes;
	}

	/**
	 * Convert an Object to an InputStream.
	 * <ul>
	 * <li>null - <code>null</code></li>
	 * <li>InputStream - <code>in</code></li>
	 * <li>Otherwise: <code>return new ByteArrayInputStream(convertToBytes(body, charset));</code></li>
	 * </ul>
	 * 
	 * @param body
	 *            The Object to convert to an InputStream
	 * @param charset
	 *            The Charset to use.
	 * @return The InputStream for the body,
	 * @throws IOException
	 *             if there was a problem creating an InputStream from the body.
	 */
	public static InputStream convertToInputStream(Object body, String charset) throws IOException
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "convertToInputStream", "body:{0} charset:{1}", new Object[] { body, charset });

		if (body == null)
			return null;

		// An InputStream is returned as is and is not copied, so reading from the result consumes
		// the caller's stream.
		if (body instanceof InputStream)
			return (InputStream) body;

		return new ByteArrayInputStream(convertToBytes(body, charset));
	}

	/**
	 * Convert an Object to a Reader.
	 * <ul>
	 * <li>null - <code>null</code></li>
	 * <li>Reader - <code>reader</code></li>
	 * <li>InputStream - <code>new InputStreamReader(in)</code> or <code>new InputStreamReader(in, charset)</code>
	 * <li>Otherwise: <code>return new StringReader(convertToString(body, charset));</code></li>
	 * </ul>
	 * 
	 * @param body
	 *            The Object to convert to a Reader
	 * @param charset
	 *            The Charset to use.
	 * @return The Reader for the body,
	 * @throws IOException
	 *             if there was a problem creating a Reader from the body.
	 */
	public static Reader convertToReader(Object body, String charset) throws IOException
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "convertToReader", "body:{0} charset:{1}", new Object[] { body, charset });

		if (body == null)
			return null;

		if (body instanceof Reader)
			return (Reader) body;

		// Only decoding is set up here. The stream is not read until the returned Reader is used.
		if (body instanceof InputStream)
		{
			return (charset == null ? new InputStreamReader((InputStream) body) : new InputStreamReader((InputStream) body, charset));
		}

		return new StringReader(convertToString(body, charset));
	}

	public static void writeToOutputStream(OutputStream outStream, Object body, String charset) throws IOException
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeToOutputStream", "outStream:{0} body:{1} charset:{2}", new Object[] { outStream, body, charset });

		// A null body writes nothing, and outStream is still not flushed in that case.
		if (body != null)
		{
			InputStream bodyInputStream = DataUtilities.convertToInputStream(body, charset);
			byte[] buffer = new byte[8192];

			try
			{
				int count = 0;
				while ((count = bodyInputStream.read(buffer)) > -1)
					outStream.write(buffer, 0, count);
				outStream.flush();
			}
			finally
			{
				// The source stream is always closed, even when writing fails, while outStream is
				// left open for the caller. A body that was already an InputStream is the caller's
				// own stream, so it is closed too.
				bodyInputStream.close();
			}
		}
	}

	public static void writeToWriter(Writer writer, Object body, String charset) throws IOException
	{
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeToWriter", "writer:{0} body:{1} charset:{2}", new Object[] { writer, body, charset });

		if (body != null)
		{
			Reader bodyReader = DataUtilities.convertToReader(body, charset);
			char[] buffer = new char[8192];

			try
			{
				int count = 0;
				while ((count = bodyReader.read(buffer)) > -1)
					writer.write(buffer, 0, count);
				writer.flush();
			}
			finally
			{
				// The source reader is closed whether or not writing succeeds, while the target
				// writer stays open.
				bodyReader.close();
			}
		}
	}
}
