package zero.acf.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Buffers written data in a growable byte array, so that callers writing byte by byte do not hit the underlying stream for
 * each byte.
 */
@SuppressWarnings("javadoc")
public class ACFByteArrayOutputStream extends OutputStream
{
	private static final String CLASS_NAME = ACFByteArrayOutputStream.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, ACFConstants.RESOURCE);

	/**
	 * The buffer where data is stored.
	 */
	public byte _buf[];

	/**
	 * Number of valid bytes in the buffer.
	 */
	public int _length;

	public ACFByteArrayOutputStream()
	{
		this(32);
	}

	/**
	 * Creates a new byte array output stream, with a buffer capacity of the specified size, in bytes.
	 * 
	 * @param size
	 *            the initial size.
	 * @exception IllegalArgumentException
	 *                if size is negative.
	 */
	public ACFByteArrayOutputStream(int size)
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "Constructor", size);
		if (size < 0)
		{
			throw new IllegalArgumentException("" + size); //$NON-NLS-1$
		}
		_buf = new byte[size];
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "Constructor");
	}

	/**
	 * Writes the specified byte to this byte array output stream.
	 * 
	 * @param b
	 *            the byte.
	 */
	public void write(int b) throws IOException
	{
		int newLength = _length + 1;
		if (newLength > _buf.length)
		{
			// Grows to double the current capacity, or to exactly the needed length when doubling
			// is not enough, such as when the buffer starts at size 0 (0 << 1 is 0, so newLength 1
			// wins).
			byte[] newBuf = new byte[Math.max(_buf.length << 1, newLength)];
			System.arraycopy(_buf, 0, newBuf, 0, _length);
			_buf = newBuf;
		}
		// The cast keeps only the low 8 bits of b, as OutputStream.write(int) requires.
		_buf[_length] = (byte) b;
		_length = newLength;
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code> to this byte array output
	 * stream.
	 * 
	 * @param b
	 *            the data.
	 * @param off
	 *            the start offset in the data.
	 * @param len
	 *            the number of bytes to write.
	 * @exception NullPointerException
	 *                if <code>b</code> is <code>null</code>.
	 * @exception IndexOutOfBoundsException
	 *                if <code>(off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)</code>.
	 */
	public void write(byte b[], int off, int len) throws IOException
	{
		// The (off + len) < 0 test catches int overflow when off and len are both large positive
		// values.
		if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0))
		{
			throw new IndexOutOfBoundsException();
		}
		else if (len == 0)
		{
			return;
		}
		int newLength = _length + len;
		if (newLength > _buf.length)
		{
			// Same growth rule as the single-byte write: a 32-byte buffer receiving 100 more bytes
			// at length 20 grows to max(64, 120) = 120.
			byte[] newBuf = new byte[Math.max(_buf.length << 1, newLength)];
			System.arraycopy(_buf, 0, newBuf, 0, _length);
			_buf = newBuf;
		}
		System.arraycopy(b, off, _buf, _length, len);
		_length = newLength;
	}

	/**
	 * Closing this stream has no effect. The methods in this class can be called after the stream has been closed without
	 * generating an <tt>IOException</tt>.
	 */
	public void close() throws IOException
	{
	}

	public String toString()
	{
		// Decodes with the platform default charset; use toString(String) when the content's
		// encoding is known.
		return new String(_buf, 0, _length);
	}

	public String toString(String enc) throws UnsupportedEncodingException
	{
		return new String(_buf, 0, _length, enc);
	}
}
