package zero.network.internal.http.channel.inbound.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

import zero.core.logging.LogHelper;
import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.internal.http.channel.impl.HttpDateFormat;
import zero.network.internal.http.channel.impl.HttpRequestMessageImpl;
import zero.network.internal.http.channel.impl.HttpResponseMessageImpl;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.ConnectionLink;
import zero.network.vendor.channel.base.InboundApplicationLink;
import zero.network.vendor.channel.framework.VirtualConnection;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.genericbnf.exception.UnsupportedMethodException;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.exception.IllegalHttpBodyException;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;
import zero.network.vendor.http.channel.values.StatusCodes;

/**
 * HTTP/1.1 over one accepted connection. ready() reads requests one after the other (keep-alive)
 * and hands each to a link of the application channel, whose accessor is this service context.
 * Request bodies are read by Content-Length or chunked; responses are sent with Content-Length
 * when the length is known before the first send, else chunked (HTTP/1.1) or up to the close
 * (HTTP/1.0). close(vc, e) from the application link finishes the response if still open.
 */
public class HttpInboundLink implements ConnectionLink, HttpInboundServiceContext {

	private static final String CLASS_NAME = HttpInboundLink.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Limits one line and also the sum of all header lines of a request.
	 */
	private static final int MAX_LINE = 64 * 1024;
	private static final int BODY_CHUNK = 8192;
	private static final DateTimeFormatter LOG_DATE = DateTimeFormatter.ofPattern("dd/MMM/yyyy:HH:mm:ss Z", Locale.US);

	private final HttpInboundChannelFactory factory;
	private final Socket socket;
	private final String scheme;
	private final Map<?, ?> props;
	private final Channel app;
	private final InputStream in;
	private final OutputStream out;
	private final int persistTimeout;
	private final int readTimeout;
	/**
	 * The marker passed to the application link; ready() ignores the one it gets.
	 */
	private final VirtualConnection vc = new VirtualConnection() { };

	/**
	 * volatile because quiesce() and forceClose() are called from other threads while ready()
	 * runs.
	 */
	private volatile boolean closing;
	private volatile boolean idle;
	private volatile ConnectionLink appLink;

	// state of the exchange in progress
	private HttpRequestMessageImpl request;
	private HttpResponseMessageImpl response;
	private boolean keepAlive;
	private boolean chunkedIn;
	private long bodyLeft;
	private long chunkLeft;
	private boolean chunkSeen;
	private boolean bodyDone;
	private boolean expectContinue;
	private boolean continueSent;
	private boolean headersSent;
	private boolean finished;
	private boolean chunkedOut;
	private boolean noBody;
	private long declaredLength;
	private long bytesOut;

	HttpInboundLink(HttpInboundChannelFactory factory, Socket socket, String scheme, Map<?, ?> props, Channel app) throws IOException {
		this.factory = factory;
		this.socket = socket;
		this.scheme = scheme;
		this.props = props;
		this.app = app;
		// Properties are in seconds and are kept in milliseconds: "4" gives 4000. A persistTimeout
		// of 0 or less turns keep-alive off.
		this.persistTimeout = seconds(props.get("persistTimeout"), 4);
		this.readTimeout = seconds(props.get("readTimeout"), 300);
		this.in = new BufferedInputStream(socket.getInputStream(), BODY_CHUNK);
		this.out = new BufferedOutputStream(socket.getOutputStream(), BODY_CHUNK);
	}

	private static int seconds(Object value, int dflt) {
		try {
			// A value that is not a number falls back to the default.
			return value == null ? dflt * 1000 : Integer.parseInt(value.toString().trim()) * 1000;
		} catch (NumberFormatException e) {
			return dflt * 1000;
		}
	}

	public Object getChannelAccessor() {
		return this;
	}

	/** Serves the requests of the connection until it is closed, times out or the chain stops. */
	public void ready(VirtualConnection ignored) {
		try {
			boolean first = true;
			while (!closing) {
				// The first request may wait readTimeout; later ones on a kept-alive connection
				// wait only persistTimeout, after which the idle connection ends.
				socket.setSoTimeout(first || persistTimeout <= 0 ? readTimeout : persistTimeout);
				// idle is set before closing is checked again, so a quiesce() in between is either
				// seen here or sees idle and closes the socket; a read never starts after an
				// unseen quiesce.
				idle = true;
				if (closing) {
					break;
				}
				String line = readLine(true);
				idle = false;
				if (line == null) {
					break;
				}
				if (line.isEmpty()) {
					continue; // empty lines before a request line are allowed
				}
				// Once a request line has arrived, the rest of the exchange gets the longer read
				// timeout.
				socket.setSoTimeout(readTimeout);
				if (!exchange(line)) {
					break;
				}
				first = false;
			}
		} catch (IOException e) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "ready", "connection ended: " + e, e);
			}
		} finally {
			// Must come before forceClose(), which closes the socket it reads from.
			lingeringClose();
			forceClose();
		}
	}

	/**
	 * Half-closes the connection and reads what the client still sends for a moment, so unread
	 * input does not make the close reset the connection before the client has read the response.
	 */
	private void lingeringClose() {
		// Skipped for TLS sockets, where a half close is not available.
		if (socket.isClosed() || socket instanceof SSLSocket) {
			return;
		}
		try {
			out.flush();
			socket.shutdownOutput();
			socket.setSoTimeout(1000);
			byte[] b = new byte[BODY_CHUNK];
			// Reads at most about 64 KiB, each read waiting up to one second, and stops at end of
			// stream.
			for (int n = 0, total = 0; n >= 0 && total < 64 * 1024; total += n) {
				n = in.read(b);
			}
		} catch (IOException e) {
			// the connection is closed next anyway
		}
	}

	/** @return whether the connection may carry another request */
	private boolean exchange(String requestLine) throws IOException {
		request = new HttpRequestMessageImpl(scheme);
		response = null;
		// Every per-exchange flag is reset, so nothing carries over from the previous request on
		// the connection.
		chunkedIn = chunkSeen = bodyDone = expectContinue = continueSent = false;
		headersSent = finished = chunkedOut = noBody = false;
		bodyLeft = chunkLeft = bytesOut = 0;
		declaredLength = -1;

		// Exactly one space must separate the parts: with two spaces the split gives four parts
		// and a 400.
		String[] parts = requestLine.split(" ");
		if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
			return sendError(400, requestLine);
		}
		if (!parts[2].equals("HTTP/1.1") && !parts[2].equals("HTTP/1.0")) {
			return sendError(505, requestLine);
		}
		try {
			request.setMethod(parts[0]);
			request.setRequestURL(parts[1]);
			request.setVersion(parts[2]);
			readHeaders();
			// Chunked wins when Content-Length is also given.
			if (request.isChunked()) {
				chunkedIn = true;
			} else if (request.containsHeader("Content-Length")) {
				// A Content-Length that is not a number, or is negative, ends in 400 through the
				// catch below.
				bodyLeft = Long.parseLong(request.getHeaderAsString("Content-Length").trim());
				if (bodyLeft < 0) {
					throw new NumberFormatException();
				}
			}
		} catch (UnsupportedMethodException | NumberFormatException | IllegalHttpBodyException e) {
			return sendError(400, requestLine);
		}
		// With no chunking and no or zero Content-Length there is nothing to read.
		bodyDone = !chunkedIn && bodyLeft == 0;
		boolean http11 = "HTTP/1.1".equals(request.getVersion());
		// HTTP/1.1 keeps the connection unless the client sends "close"; HTTP/1.0 keeps it only
		// when it asks for keep-alive.
		keepAlive = persistTimeout > 0 && (http11 ? !request.hasConnectionToken("close") : request.hasConnectionToken("keep-alive"));
		expectContinue = http11 && "100-continue".equalsIgnoreCase(request.getHeaderAsString("Expect"));
		response = new HttpResponseMessageImpl(request.getMethod());

		// The device link is set before ready() so the application link can reach this service
		// context.
		ConnectionLink link = app.getConnectionLink(vc);
		if (link instanceof InboundApplicationLink) {
			((InboundApplicationLink) link).setDeviceLink(this);
		}
		// Published while the application runs so forceClose() from another thread can tell it.
		appLink = link;
		try {
			link.ready(vc);
		} catch (RuntimeException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "exchange", "request failed: " + request, e);
			close(vc, e);
		}
		appLink = null;
		// Finishes a response the application left open; does nothing if it is already finished.
		close(vc, null);
		// finished stays false only when writing the headers failed, so the connection cannot
		// carry another response.
		if (!finished) {
			return false;
		}
		// An unread body must be consumed before the next request line can be found.
		drainBody();
		// Common log format; bytesOut counts the body bytes the application gave, also those not
		// written (HEAD, or beyond the Content-Length).
		factory.accessLog(props, socket.getInetAddress().getHostAddress() + " - - [" + ZonedDateTime.now().format(LOG_DATE)
				+ "] \"" + requestLine + "\" " + response.getStatusCodeAsInt() + " " + bytesOut);
		return keepAlive && !closing;
	}

	private void readHeaders() throws IOException {
		String name = null;
		String value = null;
		long total = 0;
		for (String line = readLine(false); !line.isEmpty(); line = readLine(false)) {
			// Line ends are not counted, so the header lines together may not pass MAX_LINE
			// characters.
			total += line.length();
			if (total > MAX_LINE) {
				throw new IllegalHttpBodyException("headers too long");
			}
			// A folded line is joined to the previous value with one space.
			if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
				if (name == null) {
					throw new IllegalHttpBodyException("continuation before the first header");
				}
				value = value + " " + line.trim(); // obsolete line folding
				continue;
			}
			// A header is stored only when the next one starts, so its folded lines are joined
			// first.
			if (name != null) {
				request.appendHeader(name, value);
			}
			int colon = line.indexOf(':');
			// colon < 1 also refuses an empty name, as in ":x".
			if (colon < 1) {
				throw new IllegalHttpBodyException("malformed header: " + line);
			}
			name = HttpRequestMessageImpl.canonicalName(line.substring(0, colon).trim());
			value = line.substring(colon + 1).trim();
		}
		if (name != null) {
			request.appendHeader(name, value);
		}
	}

	/** Reads the rest of an unread request body, so the next request can be read; gives up on large ones. */
	private void drainBody() {
		if (bodyDone) {
			return;
		}
		if (expectContinue && !continueSent) {
			// The body may never come, so reading it could block; the connection closes instead.
			keepAlive = false; // the client still waits before it sends the body
			return;
		}
		try {
			long drained = 0;
			ZeroByteBuffer b;
			// At most about 64 KiB is drained (the last read may pass it by up to BODY_CHUNK); a
			// larger body closes the connection.
			while (drained < 64 * 1024 && (b = getRequestBodyBuffer()) != null) {
				drained += b.remaining();
			}
		} catch (IOException e) {
			keepAlive = false;
		}
		// Keep-alive only if the whole body was read.
		keepAlive &= bodyDone;
	}

	/** Answers a request that cannot be read and ends the connection. */
	private boolean sendError(int status, String requestLine) throws IOException {
		StatusCodes sc = StatusCodes.getByOrdinal(status);
		// Always answered with Connection: close, and the caller ends the connection on the false
		// returned.
		out.write(("HTTP/1.1 " + sc + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "sendError", status + " for " + requestLine);
		}
		return false;
	}

	/**
	 * Reads a line ending in LF (a CR before it is dropped).
	 * 
	 * @param first true while waiting for a request: end of stream or a timeout before any byte
	 *            then gives null
	 */
	private String readLine(boolean first) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			int c;
			try {
				c = in.read();
			} catch (SocketTimeoutException e) {
				// A timeout or end of stream before any byte of a request ends keep-alive normally
				// instead of raising an error.
				if (first && sb.length() == 0) {
					return null;
				}
				throw e;
			}
			if (c < 0) {
				if (first && sb.length() == 0) {
					return null;
				}
				throw new IOException("connection closed within a line");
			}
			if (c == '\n') {
				int len = sb.length();
				// A bare LF also ends a line; only a CR right before it is dropped.
				return len > 0 && sb.charAt(len - 1) == '\r' ? sb.substring(0, len - 1) : sb.toString();
			}
			// Each byte becomes one char, so the limit counts bytes.
			if (sb.length() >= MAX_LINE) {
				throw new IllegalHttpBodyException("line too long");
			}
			sb.append((char) c);
		}
	}

	// ---- HttpInboundServiceContext -------------------------------------------------------

	public HttpRequestMessage getRequest() {
		return request;
	}

	public HttpResponseMessage getResponse() {
		return response;
	}

	public InetAddress getLocalAddr() {
		return socket.getLocalAddress();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public InetAddress getRemoteAddr() {
		return socket.getInetAddress();
	}

	public int getRemotePort() {
		return socket.getPort();
	}

	public ZeroByteBuffer getRequestBodyBuffer() throws IOException, IllegalHttpBodyException {
		if (bodyDone) {
			return null;
		}
		// 100 Continue goes out only on the first body read and only if the final response has not
		// started, since it may not follow it.
		if (expectContinue && !continueSent && !headersSent) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		// Set even when nothing was sent, so later reads and drainBody() treat the client as told
		// to send.
		continueSent = true;
		byte[] b = new byte[BODY_CHUNK];
		int n;
		if (chunkedIn) {
			if (chunkLeft == 0) {
				// After a chunk's data the line ending it must be empty before the next size line;
				// chunkSeen skips this for the first chunk.
				if (chunkSeen && !readLine(false).isEmpty()) {
					throw new IllegalHttpBodyException("chunk not followed by CRLF");
				}
				String size = readLine(false);
				int semi = size.indexOf(';');
				try {
					// The size is hex and extensions after ';' are ignored: "1a;x=y" gives 26.
					chunkLeft = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
				} catch (NumberFormatException e) {
					throw new IllegalHttpBodyException("bad chunk size: " + size);
				}
				chunkSeen = true;
				// A size of zero is the last chunk; trailer lines are read and dropped up to the
				// empty line.
				if (chunkLeft <= 0) {
					while (!readLine(false).isEmpty()) {
						// trailer headers are skipped
					}
					bodyDone = true;
					return null;
				}
			}
			// A read may return fewer bytes than asked; chunkLeft keeps what is still due.
			n = in.read(b, 0, (int) Math.min(b.length, chunkLeft));
			chunkLeft -= Math.max(n, 0);
		} else {
			n = in.read(b, 0, (int) Math.min(b.length, bodyLeft));
			bodyLeft -= Math.max(n, 0);
			bodyDone = bodyLeft == 0;
		}
		if (n < 0) {
			keepAlive = false;
			throw new IOException("connection closed before the end of the request body");
		}
		return ZeroByteBufferPoolManagerImpl.wrap(b, n);
	}

	public ZeroByteBuffer[] getRequestBodyBuffers() throws IOException, IllegalHttpBodyException {
		List<ZeroByteBuffer> list = new ArrayList<ZeroByteBuffer>();
		for (ZeroByteBuffer b = getRequestBodyBuffer(); b != null; b = getRequestBodyBuffer()) {
			list.add(b);
		}
		// null rather than an empty array when there is no body.
		return list.isEmpty() ? null : list.toArray(new ZeroByteBuffer[list.size()]);
	}

	/** The body is given without its transfer coding, as by getRequestBodyBuffer. */
	public ZeroByteBuffer getRawRequestBodyBuffer() throws IOException, IllegalHttpBodyException {
		return getRequestBodyBuffer();
	}

	public void sendResponseBody(ZeroByteBuffer[] body) throws IOException, MessageSentException {
		if (finished) {
			throw new MessageSentException("response already finished");
		}
		if (!headersSent) {
			// -1: the length is unknown, so unless the application set Content-Length the body is
			// chunked (HTTP/1.1) or ends at the close (HTTP/1.0).
			sendHeaders(-1);
		}
		writeBody(body);
		out.flush();
	}

	public void finishResponseMessage(ZeroByteBuffer[] body) throws IOException, MessageSentException {
		if (finished) {
			throw new MessageSentException("response already finished");
		}
		if (!headersSent) {
			// The remaining bytes are summed before writeBody() consumes them: parts of 100 and 20
			// bytes give Content-Length: 120.
			long length = 0;
			for (int i = 0; body != null && i < body.length; i++) {
				length += body[i] == null ? 0 : body[i].remaining();
			}
			sendHeaders(length);
		}
		// Set before writing, so close() does not try to finish a response that failed halfway.
		finished = true;
		try {
			writeBody(body);
			if (chunkedOut) {
				out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
			// Too few or too many body bytes leave the client's framing off, so the connection
			// cannot be reused.
			if (declaredLength >= 0 && !noBody && bytesOut != declaredLength) {
				keepAlive = false; // the body did not match its Content-Length
			}
			out.flush();
		} catch (IOException e) {
			keepAlive = false;
			throw e;
		}
	}

	/** Writes the status line and headers; length is the body length if already known, else -1. */
	private void sendHeaders(long length) throws IOException {
		StatusCodes sc = response.getStatusCode();
		boolean head = "HEAD".equals(request.getMethod());
		// HEAD and statuses without a body still get headers; body bytes are counted and dropped.
		noBody = head || !sc.isBodyAllowed();
		// Transfer-Encoding is always decided here and never taken from the application.
		response.removeHeader("Transfer-Encoding");
		String cl = response.getHeaderAsString("Content-Length");
		// 1xx and 204 responses carry no Content-Length.
		if (sc.getIntCode() < 200 || sc.getIntCode() == 204) {
			response.removeHeader("Content-Length");
		} else if (cl != null) {
			try {
				declaredLength = Long.parseLong(cl.trim());
			} catch (NumberFormatException e) {
				// An unparsable Content-Length is dropped and the length is worked out as if none
				// was set.
				response.removeHeader("Content-Length");
				cl = null;
			}
		}
		if (cl == null && sc.isBodyAllowed()) {
			if (length >= 0) {
				response.setHeader("Content-Length", Long.toString(length));
				declaredLength = length;
			} else if ("HTTP/1.1".equals(request.getVersion())) {
				response.setHeader("Transfer-Encoding", "chunked");
				// HEAD gets the header but no chunks, since no body follows.
				chunkedOut = !head;
			} else {
				// HTTP/1.0 has no chunked coding.
				keepAlive = false; // the end of the body is the end of the connection
			}
		}
		if (closing || response.hasConnectionToken("close")) {
			keepAlive = false;
		}
		// Rebuilt from keepAlive so the header matches what this link does after the response.
		response.removeHeader("Connection");
		if (!keepAlive) {
			response.appendHeader("Connection", "close");
		} else if ("HTTP/1.0".equals(request.getVersion())) {
			response.appendHeader("Connection", "keep-alive");
		}
		if (!response.containsHeader("Date")) {
			response.appendHeader("Date", HttpDateFormat.getRef().getRFC1123Time(new Date()));
		}
		// The status line always says HTTP/1.1, also to HTTP/1.0 clients.
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(sc).append("\r\n");
		for (String[] h : response.getHeaderList()) {
			sb.append(h[0]).append(": ").append(h[1] == null ? "" : h[1]).append("\r\n");
		}
		sb.append("\r\n");
		// Set before the write, so if it fails close() does not send a second status line.
		headersSent = true;
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private void writeBody(ZeroByteBuffer[] body) throws IOException {
		for (int i = 0; body != null && i < body.length; i++) {
			int n = body[i] == null ? 0 : body[i].remaining();
			if (n == 0) {
				continue;
			}
			byte[] b = new byte[n];
			body[i].get(b, 0, n);
			// Output stops at the declared length: with 100 declared, 90 counted and a 20-byte
			// part, 10 bytes are written, yet bytesOut grows by 20 so the finish sees the
			// mismatch. When chunked, declaredLength is -1 and room equals n.
			long room = declaredLength < 0 ? n : Math.max(0, Math.min(n, declaredLength - bytesOut));
			bytesOut += n;
			if (noBody || room == 0) {
				continue;
			}
			if (chunkedOut) {
				out.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			out.write(b, 0, (int) room);
			if (chunkedOut) {
				out.write('\r');
				out.write('\n');
			}
		}
	}

	// ---- ConnectionLink ------------------------------------------------------------------

	/**
	 * Ends the current response: what the application has not sent yet is sent now. If it failed
	 * (e not null) before anything was sent, the answer is 500.
	 */
	public void close(VirtualConnection vc, Exception e) {
		// Nothing to do once finished, or when the request could not be read and no response
		// exists.
		if (finished || response == null) {
			return;
		}
		try {
			if (e != null && !headersSent) {
				// After the headers have gone out the status cannot change; the response is ended
				// as it is.
				response.setStatusCode(500);
			}
			finishResponseMessage(null);
		} catch (IOException | MessageSentException ex) {
			keepAlive = false;
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "close", "unable to finish the response: " + ex, ex);
			}
		}
	}

	/** No new request is read; an idle connection is closed now, a busy one after its response. */
	public void quiesce() {
		closing = true;
		// A busy connection finishes its response; exchange() then returns false because closing
		// is set.
		if (idle) {
			forceClose();
		}
	}

	/** Closes the connection now; an application link still working on it is told. */
	public void forceClose() {
		closing = true;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
		ConnectionLink link = appLink;
		// The application link is told so it can stop work for a client that is gone.
		if (link instanceof InboundApplicationLink) {
			((InboundApplicationLink) link).destroy(new IOException("connection closed while the request was served"));
		}
	}
}
