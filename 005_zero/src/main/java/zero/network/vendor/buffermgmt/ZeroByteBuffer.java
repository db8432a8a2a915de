package zero.network.vendor.buffermgmt;

/**
 * A byte buffer with the position/limit semantics of java.nio.ByteBuffer, handed between the
 * network layer and the application.
 */
public interface ZeroByteBuffer {
	int position();
	ZeroByteBuffer position(int position);
	/**
	 * Sets the limit to the position and the position to 0, so what was put can be read or sent.
	 */
	ZeroByteBuffer flip();
	int limit();
	ZeroByteBuffer limit(int limit);
	int remaining();
	boolean hasRemaining();
	ZeroByteBuffer put(byte b);
	ZeroByteBuffer put(byte[] src, int offset, int length);
	byte get();
	ZeroByteBuffer get(byte[] dst, int offset, int length);
	ZeroByteBuffer clear();
	/** Gives the buffer back to its pool; it must not be used afterwards. */
	void release();
}
