/*
 * Hands out byte buffers of a requested size.
 */
package zero.network.vendor.buffermgmt;

public interface ZeroByteBufferPoolManager {
	ZeroByteBuffer allocate(int size);
}
