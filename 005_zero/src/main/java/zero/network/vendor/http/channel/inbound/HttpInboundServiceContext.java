package zero.network.vendor.http.channel.inbound;

import java.io.IOException;
import java.net.InetAddress;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.exception.IllegalHttpBodyException;

/**
 * The server side of one HTTP exchange: the request read, the response to fill in, and the
 * calls that read the request body and write the response body.
 */
public interface HttpInboundServiceContext {
	/**
	 * Holds the request line and headers; the body comes through the getRequestBody calls.
	 */
	HttpRequestMessage getRequest();
	/**
	 * The status line and headers go out with the first sendResponseBody or finishResponseMessage,
	 * so changes made to them after that are not sent.
	 */
	HttpResponseMessage getResponse();
	/**
	 * The local address the connection was accepted on. On a host with several addresses this
	 * tells them apart.
	 */
	InetAddress getLocalAddr();
	int getLocalPort();
	/**
	 * The peer as seen by the socket; a proxy in between shows up as the remote end.
	 */
	InetAddress getRemoteAddr();
	int getRemotePort();
	/** @return the next part of the request body, or null at its end */
	ZeroByteBuffer getRequestBodyBuffer() throws IOException, IllegalHttpBodyException;
	/** @return the rest of the request body, or null if there is none */
	ZeroByteBuffer[] getRequestBodyBuffers() throws IOException, IllegalHttpBodyException;
	/** @return the next part of the request body, or null at its end (kept for callers of the raw API) */
	ZeroByteBuffer getRawRequestBodyBuffer() throws IOException, IllegalHttpBodyException;
	/** Sends the status line and headers if not yet sent, then the bytes remaining in the buffers. */
	void sendResponseBody(ZeroByteBuffer[] body) throws IOException, MessageSentException;
	/** As sendResponseBody, then ends the response; body may be null. */
	void finishResponseMessage(ZeroByteBuffer[] body) throws IOException, MessageSentException;
}
