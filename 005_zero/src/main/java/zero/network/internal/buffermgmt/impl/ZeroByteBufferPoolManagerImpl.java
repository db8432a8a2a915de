package zero.network.internal.buffermgmt.impl;

import java.nio.ByteBuffer;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.buffermgmt.ZeroByteBufferPoolManager;

/**
 * Hands out heap buffers backed by java.nio.ByteBuffer. Buffers are not pooled: release() only
 * drops the backing array, which the garbage collector then reclaims.
 */
public class ZeroByteBufferPoolManagerImpl implements ZeroByteBufferPoolManager {

	/**
	 * One shared instance; with nothing pooled it holds no state.
	 */
	private static final ZeroByteBufferPoolManagerImpl ref = new ZeroByteBufferPoolManagerImpl();

	public static ZeroByteBufferPoolManager getRef() {
		return ref;
	}

	public ZeroByteBuffer allocate(int size) {
		// A negative size throws IllegalArgumentException from ByteBuffer.allocate.
		return new Buffer(ByteBuffer.allocate(size));
	}

	/** Wraps the given bytes (not copied), positioned at 0 with limit at length. */
	public static ZeroByteBuffer wrap(byte[] bytes, int length) {
		// Writes through the buffer change the array; a length past the array's end throws
		// IndexOutOfBoundsException.
		return new Buffer(ByteBuffer.wrap(bytes, 0, length));
	}

	private static final class Buffer implements ZeroByteBuffer {
		/**
		 * Not final, because release() swaps in an empty buffer.
		 */
		private ByteBuffer bb;

		Buffer(ByteBuffer bb) {
			this.bb = bb;
		}

		public int position() { return bb.position(); }
		public ZeroByteBuffer position(int p) { bb.position(p); return this; }
		public ZeroByteBuffer flip() { bb.flip(); return this; }
		public int limit() { return bb.limit(); }
		public ZeroByteBuffer limit(int l) { bb.limit(l); return this; }
		public int remaining() { return bb.remaining(); }
		public boolean hasRemaining() { return bb.hasRemaining(); }
		public ZeroByteBuffer put(byte b) { bb.put(b); return this; }
		public ZeroByteBuffer put(byte[] src, int off, int len) { bb.put(src, off, len); return this; }
		public byte get() { return bb.get(); }
		public ZeroByteBuffer get(byte[] dst, int off, int len) { bb.get(dst, off, len); return this; }
		public ZeroByteBuffer clear() { bb.clear(); return this; }

		public void release() {
			// an empty buffer, so a use after release fails at once instead of reading stale data
			bb = ByteBuffer.allocate(0);
		}

		public String toString() {
			return "ZeroByteBuffer" + bb;
		}
	}
}
