package zero.network.vendor.http.channel.outbound;

import java.io.IOException;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.channel.InterChannelCallback;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

/** The client side of one HTTP exchange. */
public interface HttpOutboundServiceContext {
	/**
	 * Both timeouts are in milliseconds.
	 */
	void setReadTimeout(int millisec);
	void setWriteTimeout(int millisec);
	/**
	 * Body parts go out through sendRequestBody, which can be called several times before
	 * finishRequestMessage ends the request.
	 */
	HttpRequestMessage getRequest();
	/**
	 * Has no status or headers until the callback from finishRequestMessage reports complete.
	 */
	HttpResponseMessage getResponse();
	void sendRequestBody(ZeroByteBuffer[] body) throws IOException, MessageSentException;
	/** Ends the request; the callback is told once the response status and headers have arrived. */
	void finishRequestMessage(ZeroByteBuffer[] body, InterChannelCallback callback, boolean forceQueue) throws MessageSentException;
	/** @return the next part of the response body, or null at its end */
	ZeroByteBuffer getResponseBodyBuffer() throws IOException;
}
