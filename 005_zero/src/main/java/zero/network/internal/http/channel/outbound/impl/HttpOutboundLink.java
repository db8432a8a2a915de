/*
 * Runs one outbound HTTP/1.1 request over a socket of its own. The required order is connect, then
 * setReadTimeout, then any sendRequestBody calls, then one finishRequestMessage, then
 * getResponseBodyBuffer until it returns null. The first send opens the streams, sets up TLS if an
 * SSLContext was given, and writes the head. The finish reads the response head before it calls
 * the callback. The chunked and remaining fields first describe the request body and then, once
 * the head is read, the response body. When the body ends the socket is closed, so a link serves
 * exactly one exchange.
 */
package zero.network.internal.http.channel.outbound.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.internal.http.channel.impl.HttpRequestMessageImpl;
import zero.network.internal.http.channel.impl.HttpResponseMessageImpl;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.channel.InterChannelCallback;
import zero.network.vendor.channel.framework.OutboundVirtualConnection;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.outbound.HttpAddress;
import zero.network.vendor.http.channel.outbound.HttpOutboundServiceContext;

/**
 * One outbound HTTP/1.1 exchange over a socket: the request line and headers go out with the first
 * body part (or at the finish), the body with Content-Length or, once Transfer-Encoding chunked is
 * set, in chunks. The finish reads the status and headers and tells the callback; the body is then
 * read by Content-Length, chunks or up to the close. A forward proxy gets the absolute URL, or a
 * CONNECT tunnel for https.
 */
public class HttpOutboundLink implements OutboundVirtualConnection, HttpOutboundServiceContext {

	private static final int BUFFER_SIZE = 8192;

	private final SSLContext sslContext;
	private final HttpRequestMessageImpl request;
	private HttpResponseMessageImpl response;
	private HttpAddress address;
	private int readTimeout;
	private Socket socket;
	private OutputStream out;
	private InputStream in;
	/**
	 * headersSent is set once by sendHeaders; finished blocks further sends; bodyEnded makes
	 * getResponseBodyBuffer return null.
	 */
	private boolean headersSent, finished, chunked, bodyEnded;
	/**
	 * A negative value means no known length, so the body is read up to the close, or that no
	 * chunk size has been read yet. In chunked mode, 0 means a chunk was fully read and its
	 * trailing CRLF is still unread.
	 */
	private long remaining = -1;

	public HttpOutboundLink(SSLContext sslContext) {
		this.sslContext = sslContext;
		this.request = new HttpRequestMessageImpl(sslContext == null ? "http" : "https");
	}

	/** Opens the TCP connection to the target, or to the forward proxy. */
	public void connect(Object address) throws Exception {
		this.address = (HttpAddress) address;
		InetSocketAddress remote = this.address.getRemoteAddress();
		if (remote.isUnresolved()) {
			// Creating the address again tries to resolve the host name now, before the connect.
			remote = new InetSocketAddress(remote.getHostString(), remote.getPort());
		}
		socket = new Socket();
		// Only the connect timeout applies here; open() sets the read timeout later, when the
		// first send happens.
		socket.connect(remote, this.address.getConnectTimeout());
		socket.setTcpNoDelay(true);
	}

	public Object getChannelAccessor() {
		return this;
	}

	public void close(Exception e) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignored) {
			// closed either way
		}
	}

	public void setReadTimeout(int millisec) {
		// This must be set before the first send, because open() reads it once. Under
		// Socket.setSoTimeout, 0 means reads never time out.
		readTimeout = millisec;
	}

	/** Writes block until the peer reads; only the read timeout applies. */
	public void setWriteTimeout(int millisec) {
	}

	public HttpRequestMessage getRequest() {
		return request;
	}

	public HttpResponseMessage getResponse() {
		return response;
	}

	public void sendRequestBody(ZeroByteBuffer[] body) throws IOException, MessageSentException {
		if (finished) {
			throw new MessageSentException("the request was already sent");
		}
		// The framing follows the request's own Transfer-Encoding header at each call.
		chunked = request.isChunked();
		if (!headersSent) {
			sendHeaders(-1);
		}
		writeBody(body);
		out.flush();
	}

	public void finishRequestMessage(ZeroByteBuffer[] body, InterChannelCallback callback, boolean forceQueue) throws MessageSentException {
		if (finished) {
			throw new MessageSentException("the request was already sent");
		}
		// This is set before anything is written, so a failed finish cannot be tried again; the
		// failure goes to the callback instead.
		finished = true;
		try {
			if (!headersSent) {
				chunked = request.isChunked();
				long length = 0;
				if (body != null) {
					for (ZeroByteBuffer b : body) {
						length += b == null ? 0 : b.remaining();
					}
				}
				// The sum of the remaining bytes becomes the Content-Length; buffers of 10 and 5
				// bytes send "Content-Length: 15".
				sendHeaders(chunked ? -1 : length);
			}
			writeBody(body);
			if (chunked) {
				out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
			out.flush();
			// The response head is read on the calling thread, before complete is called.
			readResponseHead();
		} catch (IOException e) {
			// The socket is closed before the callback hears of the error.
			close(e);
			callback.error(this, e);
			return;
		}
		callback.complete(this);
	}

	public ZeroByteBuffer getResponseBodyBuffer() throws IOException {
		if (response == null || bodyEnded) {
			return null;
		}
		if (chunked && remaining <= 0) {
			if (remaining == 0) {
				readLine(); // CRLF after the chunk
			}
			String size = readLine();
			int semi = size.indexOf(';');
			// Chunk extensions after ";" are dropped and the size is hexadecimal, so "1a;x=y"
			// gives 26.
			remaining = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
			if (remaining == 0) {
				while (!readLine().isEmpty()) {
					// trailer headers
				}
				return end();
			}
		}
		// With no known length the buffer is 8192 bytes, and with 3000 bytes owed it is 3000. When
		// a Content-Length body is fully read, the size is 0 and the body ends.
		byte[] bytes = new byte[remaining < 0 ? BUFFER_SIZE : (int) Math.min(remaining, BUFFER_SIZE)];
		if (bytes.length == 0) {
			return end();
		}
		int n = in.read(bytes);
		if (n < 0) {
			// A known length or an unfinished chunk makes an early close an error; only a body
			// without a length may end at the close.
			if (remaining >= 0) {
				throw new EOFException("the response body ended early");
			}
			return end();
		}
		// This guard keeps -1, which means read up to the close, from being decremented.
		if (remaining > 0) {
			remaining -= n;
		}
		return ZeroByteBufferPoolManagerImpl.wrap(bytes, n);
	}

	private ZeroByteBuffer end() {
		bodyEnded = true;
		close(null);
		return null;
	}

	/** Sets the read timeout and puts TLS over the connection (through a tunnel if proxied). */
	private void open() throws IOException {
		socket.setSoTimeout(readTimeout);
		String hostPort = address.getHostHeaderValue();
		if (sslContext != null) {
			if (address.isForwardProxy()) {
				tunnel(hostPort);
			}
			// The port is the text after the last ":" of the Host header value, so
			// "example.org:8443" gives 8443. The true flag makes closing the TLS socket also close
			// the plain socket under it.
			SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, address.getHostname(),
					Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1)), true);
			SSLParameters params = ssl.getSSLParameters();
			// This makes the handshake check the server certificate against the target host name.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			socket = ssl;
		}
		out = new BufferedOutputStream(socket.getOutputStream(), BUFFER_SIZE);
		in = new BufferedInputStream(socket.getInputStream(), BUFFER_SIZE);
	}

	/** Asks the proxy for a tunnel to the target, with the request's Proxy-Authorization. */
	private void tunnel(String hostPort) throws IOException {
		out = socket.getOutputStream();
		in = new BufferedInputStream(socket.getInputStream(), BUFFER_SIZE);
		// The CONNECT request goes over the plain socket before TLS starts, and is flushed at once
		// because the answer must be read before the handshake.
		StringBuilder sb = new StringBuilder("CONNECT ").append(hostPort).append(" HTTP/1.1\r\nHost: ").append(hostPort).append("\r\n");
		String auth = request.getHeaderAsString("Proxy-Authorization");
		if (auth != null) {
			sb.append("Proxy-Authorization: ").append(auth).append("\r\n");
		}
		out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		String status = readLine();
		while (!readLine().isEmpty()) {
			// headers of the proxy's answer
		}
		// Any 2xx status opens the tunnel, for example "HTTP/1.1 200 Connection established".
		if (!status.matches("HTTP/\\d\\.\\d 2\\d\\d.*")) {
			throw new IOException("the proxy refused the tunnel to " + hostPort + ": " + status);
		}
	}

	private void sendHeaders(long contentLength) throws IOException {
		open();
		headersSent = true;
		String target = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
		if (address.isForwardProxy() && sslContext == null) {
			// Only plain http through a proxy uses the absolute form; https through a tunnel sends
			// the origin form.
			target = "http://" + address.getHostHeaderValue() + target;
		}
		StringBuilder sb = new StringBuilder(request.getMethod()).append(' ').append(target).append(" HTTP/1.1\r\n");
		for (String[] h : request.getHeaderList()) {
			// The caller's Content-Length is dropped when the length was just computed or the body
			// is chunked. Proxy-Authorization is withheld from the target over TLS because it went
			// in the CONNECT request.
			if ((h[0].equalsIgnoreCase("Content-Length") && (contentLength >= 0 || chunked)) || (sslContext != null && h[0].equalsIgnoreCase("Proxy-Authorization"))) {
				continue;
			}
			sb.append(h[0]).append(": ").append(h[1] == null ? "" : h[1]).append("\r\n");
		}
		// An empty body still sends "Content-Length: 0" for methods such as POST or PUT, but not
		// for GET, HEAD, DELETE, OPTIONS or TRACE.
		if (contentLength > 0 || (contentLength == 0 && !request.getMethod().matches("GET|HEAD|DELETE|OPTIONS|TRACE"))) {
			sb.append("Content-Length: ").append(contentLength).append("\r\n");
		}
		out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private void writeBody(ZeroByteBuffer[] body) throws IOException {
		if (body == null) {
			return;
		}
		for (ZeroByteBuffer b : body) {
			if (b == null || !b.hasRemaining()) {
				continue;
			}
			byte[] bytes = new byte[b.remaining()];
			b.get(bytes, 0, bytes.length);
			if (chunked) {
				// The chunk size is written in hex, so a 300-byte buffer becomes "12c".
				out.write((Integer.toHexString(bytes.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			out.write(bytes);
			if (chunked) {
				out.write('\r');
				out.write('\n');
			}
		}
	}

	private void readResponseHead() throws IOException {
		String status;
		HttpResponseMessageImpl r;
		// Interim 1xx responses such as 100 Continue are read and dropped until a final status
		// arrives; 101 stops the loop and is kept.
		do {
			status = readLine();
			// A limit of 3 keeps a reason phrase that contains spaces in one part; "HTTP/1.1 404
			// Not Found" gives "404" as the second part.
			String[] parts = status.split(" ", 3);
			if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
				throw new IOException("not an HTTP response: " + status);
			}
			r = new HttpResponseMessageImpl(request.getMethod());
			r.setStatusCode(Integer.parseInt(parts[1]));
			for (String line = readLine(); !line.isEmpty(); line = readLine()) {
				int colon = line.indexOf(':');
				// Lines with no colon, or with nothing before it, are skipped rather than
				// rejected.
				if (colon > 0) {
					r.appendHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		} while (r.getStatusCodeAsInt() / 100 == 1 && r.getStatusCodeAsInt() != 101);
		response = r;
		chunked = r.isChunked();
		remaining = chunked ? -1 : r.getContentLength();
		// A HEAD request, a status that allows no body, or a zero Content-Length ends the body
		// before any read.
		bodyEnded = !r.isBodyExpected();
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new EOFException("the connection was closed");
			}
			// A CR is dropped wherever it appears in the line, and each byte maps to one character
			// in ISO-8859-1.
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
