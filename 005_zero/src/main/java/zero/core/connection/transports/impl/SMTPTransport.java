/*
 * Sends one e-mail over a plain SMTP socket when the connection request in the global context is a
 * POST, then stores the outcome under /connection/response. connect reads target, body, headers
 * and operation from the context, builds an SMTPSender whose constructor settles host, port,
 * sender, recipient set and the final header map, and then calls send, which runs the HELO, MAIL,
 * RCPT, DATA and QUIT exchange. Host, port and an overriding mailto address come from
 * /connection/request/protocol/ parameters via getParameterValue. The body goes out through a
 * line-cutting Writer that drops non-ASCII characters and doubles leading dots. Failures are
 * caught in connect and stored as the response body instead of being thrown.
 */
package zero.core.connection.transports.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.MultipartBody;
import zero.core.connection.transports.Transport;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.connection.utils.MultipartMIMEEncoder;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The SMTP transport supports only the "post" operation as of now (i.e.
 * sending a mail). The message to be sent should be present in the request
 * body and the recipients in the mailto URL. Optionally, further recipients
 * can be specified by To, Cc and Bcc headers in the request.
 * The request parameters (properties defined) are namely:
 * <ul>
 * <li>hostname - the SMTP host name (defaults to localhost)</li>
 * <li>port - the port number for the SMTP host (defaults to 25)</li>
 * <li>mailto - the default mailto URL to override the value in the endpoint
 * URL (optional)</li>
 * </ul>
 *
 */
public class SMTPTransport implements Transport {

    /**
     * Fully qualified class name passed to every LogHelper call as the source class.
     */
    private final static String CLASS_NAME = SMTPTransport.class.getCanonicalName();
    /**
     * Bound to the resource bundle named after the Connection package plus ".messages", so message
     * keys such as CWPZC1160 logged below resolve through that bundle.
     */
    private static Logger _logger =
            Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");

    /**
     * Charset for the socket reader and writer and the fallback for body encoding; ISO-8859-1 maps
     * each byte to exactly one char, so the protocol's ASCII bytes pass through unchanged.
     */
    public static final String SMTP_CHARSET = "ISO-8859-1";
    /**
     * Content-Type applied when a plain body has none; also passed to the multipart encoder.
     */
    public static final String DEFAULT_CONTENT_TYPE =
            "text/plain; charset=UTF-8";

    /**
     * Protocol name inserted into the unsupported-operation log message.
     */
    public static final String SMTP_KEY = "smtp";
    
    /**
     * Thrown by waitResponse when a reply does not begin with the awaited code or the stream ends;
     * connect copies its reply into the response status.
     */
    public class UnexpectedSMTPResponseException extends ConnectionException {
        private static final long serialVersionUID = -6798157187443103224L;
        private String smtpResponse;

        UnexpectedSMTPResponseException(String response, String expected) {
            super("Sending email failed. Unexpected response from mail server: " + response);
            // Keeps the whole reply line, not only its three-digit code, and is null when the
            // stream ended before any reply arrived.
            smtpResponse = response;
        }

        public String getSMTPResponseCode() {
            return smtpResponse;
        }
    }

    /**
     * Parameter names read through getParameterValue under /connection/request/protocol/.
     */
    public static final String HOSTNAME = "hostname";
    public static final String PORT = "port";

    /**
     * Header names; To, Cc, Bcc, From and Subject are matched case-insensitively in the SMTPSender
     * constructor.
     */
    public static final String FROM = "From";
    public static final String TO = "To";
    public static final String CC = "Cc";
    public static final String BCC = "Bcc";
    public static final String SUBJECT = "Subject";
    /**
     * Serves both as a parameter name and as the "mailto:" scheme prefix cut from the target.
     */
    public static final String MAILTO = "mailto";
    public static final String CONVERSATION = "conversation";

    /**
     * Sends an SMTP mail
     */
    public void connect() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect",
                "ENTRY this:{0}", new Object[] { this });
        }

        // Both start null, so a failure before sending leaves a null status; on success each holds
        // the reply line that send returns, one beginning with 250.
        Object responseBody =  null;
        String statusCode = null;
        try {
        	// The endpoint URL; it supplies the recipient when no mailto parameter is set.
        	String target = GlobalContext.zget("/connection/request/target").toString();
            Object body = GlobalContext.zget("/connection/request/body", /*default*/ (Object) null);
            Map<String, List<Object>> reqHeaders = CollectionUtilities.getHeadersFromContext("/connection/request/headers");

            Object operation = GlobalContext.zget("/connection/request/operation", /*default*/ (Object) null);

            /*
             * Currently SMTP transport supports only POST for sending
             * emails.
             */
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect",
                    "this:{0} operation:{1}", new Object[] { this, operation } );
            }

            // Any operation other than POST is rejected before a socket is opened; the exception
            // lands in the catch below as the response body.
            if (Connection.toOperation(operation) != Connection.Operation.POST) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "connect",
                    "CWPZC1160", new Object[] { SMTP_KEY, operation });
                throw new ConnectionException("Unspported operation: "
                        + operation);
            }
            // Constructing SMTPSender does all header and recipient work; send then talks to the
            // server and returns the 250 line that answers the end of data.
            statusCode = new SMTPSender(target, reqHeaders, body).send();
            responseBody = statusCode;
        } catch (Exception e) {
        	// Every failure, including non-numeric port text, an unknown host or an I/O error,
        	// becomes the response body instead of propagating; only an unexpected SMTP reply also
        	// sets the status, to that reply line, so other failures leave the status null.
        	responseBody = (Object)e;
        	if(e instanceof UnexpectedSMTPResponseException) {
        		statusCode = ((UnexpectedSMTPResponseException) e).getSMTPResponseCode();
        	}
        }

        // Both keys are written on every path, success or failure, so a caller can tell the
        // outcome by whether the body is an exception.
        GlobalContext.zput("/connection/response/body", 
        		responseBody);
        GlobalContext.zput("/connection/response/status", 
        		statusCode);
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect",
                "EXIT this:{0} responseBody:{1} statusCode:{2}", 
                new Object[] { this, responseBody, statusCode });
        }
    }

    /**
     * Nothing is read back here; connect already stored the result, so this only traces the call.
     */
    public void respond() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond",
                "this:{0}", new Object[] { this });
        }
    }

    /**
     * No resources stay open between calls, since send closes its socket itself, so this only
     * traces the call.
     */
    public void discard() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard",
                "this:{0}", new Object[] { this });
        }
    }

    /**
     * Per-message helper: the constructor turns context headers and parameters into a sender, a
     * recipient set and a header map, and send replays them over one socket.
     */
    class SMTPSender {
        String hostname;
        int port;
        String fromAddress;
        /**
         * A set, so an address repeated with identical text gets one RCPT command; RCPT order
         * follows HashSet iteration, not header order.
         */
        Set<String> recipients;
        /**
         * Headers actually written after DATA; Bcc is removed from this map once its addresses are
         * copied into recipients.
         */
        Map<String, List<Object>> headers;
        /**
         * writeBody checks multipartBodyEncoder first, then encodedBodyObject, and otherwise
         * base64-encodes unencodedBodyObject.
         */
        Object unencodedBodyObject;
        Object encodedBodyObject;
        String bodyContentType;
        MultipartMIMEEncoder.Base64MultipartMIMEEncoder multipartBodyEncoder;

        /**
         * Set inside send on the socket's streams, used by waitResponse and writeLine, and closed
         * before send returns.
         */
        BufferedReader smtpResponseReader;
        Writer smtpWriter;

        SMTPSender(String target, Map<String, List<Object>> originalHeaders, Object body)
                throws ConnectionException {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "SMTPSender",
                    "ENTRY this:{0} smtp:{1} target:{2} originalHeaders:{3} body:{4}",
                    new Object[] { this, SMTPTransport.this, target, originalHeaders, body } );
            }
            // Headers are gathered into a new map, so the trimming, additions and removals below
            // change this map, not the context's map object.
            headers = new HashMap<String, List<Object>>();
            CollectionUtilities.addToHeaders(headers, originalHeaders);
            // A missing hostname falls back to localhost, logged at INFO.
            hostname = SMTPTransport.this.getParameterValue(HOSTNAME);
            if (hostname == null) {
                hostname = "localhost";
                LogHelper.log(_logger, Level.INFO, CLASS_NAME, "getParameterValue",
                    "CWPZC1162", hostname);
            }

            String portString = SMTPTransport.this.getParameterValue(PORT);
            if (portString == null) {
                port = 25;
            } else {
                // Non-numeric text throws NumberFormatException here, which connect stores as the
                // response body.
                port = Integer.parseInt(portString);
            }
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "SMTPSender",
                    "this:{0} hostname:{1} port:{2}", new Object[] { this, hostname, port } );
            }

            /*
             * Needs to be one (or the only) To address, irrespective of entries
             * in To, Cc and Bcc headers.
             */
            String mailtoAddress = SMTPTransport.this.getParameterValue(MAILTO);
            if (mailtoAddress == null) {
                mailtoAddress = target.trim();
            }
            if (mailtoAddress.startsWith(MAILTO + ":")) {
                mailtoAddress = mailtoAddress.substring(MAILTO.length() + 1);
            }
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "SMTPSender",
                    "this:{0} mailtoAddress:{1}", new Object[] { this, mailtoAddress } );
            }
            
            // The mailto address is a recipient even when no header names it.
            recipients = new HashSet<String>();
            recipients.add(mailtoAddress);
            /*
             * Collect the trimmed To, Cc and Bcc values as recipients and note
             * whether the mailto address is already among them.
             */
            boolean foundMailtoAddressInHeaders = false;
            for (Map.Entry<String,List<Object>> entry: headers.entrySet()) {
            	String key = entry.getKey();
                if (key.equalsIgnoreCase(TO)
                        || key.equalsIgnoreCase(CC)
                        || key.equalsIgnoreCase(BCC)) {
                	List<Object> trimmedList = new Vector<Object>();
                	for(Object val : entry.getValue()) {
                		String rcpt = val.toString().trim();
                        recipients.add(rcpt);
                        trimmedList.add(rcpt);
                        foundMailtoAddressInHeaders |= mailtoAddress
                                .equalsIgnoreCase(rcpt);
                	}
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "SMTPSender",
                            "this:{0} key:{1} trimmedList:{2}", new Object[] { this, key, trimmedList } );
                    }
                    // Swaps in the trimmed list through the entry, which a HashMap entry permits
                    // during iteration without changing the key set.
                    entry.setValue(trimmedList);
                }
            }

            // The mailto address is added as a To header only when no To, Cc or Bcc value matched
            // it, so it is not listed twice.
            if (!foundMailtoAddressInHeaders) {
            	CollectionUtilities.addToHeaders(headers, TO, mailtoAddress);
            }

            // Runs after recipients are collected, so Bcc addresses still get RCPT commands but
            // never appear in the written headers.
            CollectionUtilities.removeAllIgnoreCase(headers, BCC);

            // The first From value, trimmed, becomes the MAIL FROM address; without a From header
            // the mailto address doubles as sender and is added as From.
            Map.Entry<String,List<Object>> fromHeader = CollectionUtilities.getFirstIngoreCase(headers, FROM);
            if (fromHeader == null) {
                fromAddress = mailtoAddress;
                CollectionUtilities.addToHeaders(headers, FROM, fromAddress);
            } else {
                fromAddress = fromHeader.getValue().get(0).toString().trim();
            }

            /*
             * It is better to have at least an empty subject field in
             * composite messages. Put an empty value if necessary.
             */
            Map.Entry<String,List<Object>> subjectHeader = CollectionUtilities.getFirstIngoreCase(headers, SUBJECT);
            // Adds an empty Subject only when none exists; an existing one is left as given.
            if (subjectHeader == null) {
                CollectionUtilities.addToHeaders(headers, SUBJECT, "");
            }

            /*
             * If not a composite message directly encode body as
             * "base64".
             */
            if (body instanceof MultipartBody) {
                // The multipart encoder writes its own MIME headers into the map; writeBody later
                // hands it the line writer.
                multipartBodyEncoder =
                        new MultipartMIMEEncoder.Base64MultipartMIMEEncoder((MultipartBody) body,
                                DEFAULT_CONTENT_TYPE, SMTP_CHARSET);
                multipartBodyEncoder.prepareHeaders(headers);
            } else {
                // Only the first Content-Type value counts; when absent, the UTF-8 plain-text
                // default applies.
                Map.Entry<String,List<Object>> contentTypeHeader = CollectionUtilities.getFirstIngoreCase(headers, "Content-Type");
                if (contentTypeHeader == null) {
                    bodyContentType = DEFAULT_CONTENT_TYPE;
                } else {
                    bodyContentType = contentTypeHeader.getValue().get(0).toString().trim();
                }
                /*
                 * This limitation has not been handled: nested
                 * multipart messages. Multipart messages should be
                 * done through the connection API. The user can
                 * choose to add unknown headers in sub-messages
                 * themselves even through the connection API, but
                 * if they put an unknown MIME-Type, it will be
                 * base64 encoded.
                 */
                if (CollectionUtilities.getFirstIngoreCase(headers, "MIME-Version") != null
                        && bodyContentType.startsWith("multipart/mixed")) {
                    // A multipart/mixed body that already has a MIME-Version header is sent as
                    // given; e.g. "multipart/mixed; boundary=x" plus MIME-Version passes through,
                    // while "text/html" takes the base64 branch.
                    encodedBodyObject = body;
                } else {
                    unencodedBodyObject = body;
                    /*
                     * Otherwise encode body as base64
                     */
                    CollectionUtilities.removeAllIgnoreCase(headers, "Content-Transfer-Encoding");
                    // Any caller-given transfer encoding is removed first so only the base64 value
                    // is left.
                    CollectionUtilities.addToHeaders(headers, "Content-Transfer-Encoding", "base64");
                }
                // Content-Type and MIME-Version are rewritten as single values on both plain
                // paths, so duplicates from the request collapse to one and MIME-Version becomes
                // 1.0.
                CollectionUtilities.removeAllIgnoreCase(headers, "Content-Type");
                CollectionUtilities.addToHeaders(headers, "Content-Type", bodyContentType);
                CollectionUtilities.removeAllIgnoreCase(headers, "MIME-Version");
                CollectionUtilities.addToHeaders(headers, "MIME-Version", "1.0");
            }
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "SMTPSender",
                    "EXIT this:{0} recipients:{1} headers:{2}", 
                    new Object[] { this, recipients, headers });
            }
        }

        /**
         * Runs one SMTP session: greeting 220, HELO, MAIL FROM, one RCPT per recipient, DATA
         * expecting 354, headers, blank line, body, blank line and the lone "." line, then QUIT;
         * each step waits for its reply, and the first mismatch throws out through the finally
         * blocks.
         */
        String send() throws IOException, ConnectionException {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "send",
                    "ENTRY this:{0}", new Object[] { this });
            }
            // TODO - try to use secure connection when supported by server!
            InetAddress address = InetAddress.getByName(hostname);
            /*
             * Protocol uses 7 bit ASCII characters!
             */
            Socket socket = new Socket(address, port);
            // Assigned from the reply to the end-of-data dot, which is what send returns.
            String response;
            try {
                // Reader and writer share ISO-8859-1 so each char maps to one byte on the wire.
                smtpResponseReader =
                        new BufferedReader(new InputStreamReader(socket.getInputStream(),
                                SMTP_CHARSET));
                // Nested try/finally blocks close writer, then reader, then socket, so each stream
                // already opened is closed even when a later step throws.
                try {
                    smtpWriter =
                            new OutputStreamWriter(socket.getOutputStream(),
                                    SMTP_CHARSET);
                    try {
                        /*
                         * TODO - read the response code and implement proper
                         * handling of various responses.
                         */
                        waitResponse("220");
                        writeCommand("HELO", "[" + socket.getLocalAddress().getHostAddress()
                                + "]");
                        waitResponse("250");
                        /*
                         * Starting a transaction
                         */
                        writeCommand("MAIL", "FROM:<" + fromAddress + ">");
                        waitResponse("250");
                        /*
                         * Sending the recipients out.
                         */
                        Iterator recipientIterator = recipients.iterator();
                        while (recipientIterator.hasNext()) {
                            Object rcpt = (String) recipientIterator.next();
                            writeCommand("RCPT", "TO:<" + rcpt + ">");
                            waitResponse("250");
                        }
                        /*
                         * Sending headers and body
                         */
                        writeCommand("DATA", null);
                        waitResponse("354");
                        /*
                         * Headers
                         */
                        Iterator<Map.Entry<String, List<Object>> > headerEntryIterator = headers.entrySet().iterator();
                        // Each value of a multi-valued header is written as its own "Name: value"
                        // line; null values are skipped.
                        while (headerEntryIterator.hasNext()) {
                        	Map.Entry<String, List<Object> > entry = headerEntryIterator.next();
                        	String key = entry.getKey();
                        	for(Object value: entry.getValue()) {
	                            if (value != null) {
	                                writeHeader(key, value.toString());
	                            }
                        	}
                        }
                        // This empty line ends the header block; the one after the body puts a
                        // blank line before the "." line that ends DATA.
                        writeLine("");
                        writeBody();
                        writeLine("");
                        writeLine(".");
                        // Only this 250 reply is returned; QUIT is sent but its reply is not read
                        // before the streams close.
                        response = waitResponse("250");
                        writeCommand("QUIT", null);
                    } finally {
                        smtpWriter.close();
                    }
                } finally {
                    smtpResponseReader.close();
                }
            } finally {
                socket.close();
                if (_logger.isLoggable(Level.FINER)) {
                    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "send",
                        "EXIT this:{0}", new Object[] { this });
                }
            }
            
            return response;
        }

        /**
         * Strips CR and LF from name and value so neither can break onto a new header line, then
         * passes header.length() + 2, the columns used by the name and ": ", to the encoded-word
         * helper; for Subject that is 9.
         */
        private void writeHeader(String header, String value)
                throws IOException {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeHeader",
                    "ENTRY this:{0} header:{1} value:{2}", 
                    new Object[] { this, header, value });
            }
            header = removeLineBreaks(header);
            if (value == null) {
                writeLine(header + ": ");
            } else {
                writeLine(header
                        + ": "
                        + MIMEUtilities.toEncodedWordIfNecessary(removeLineBreaks(value),
                                header.length() + 2));
            }
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeHeader",
                    "EXIT this:{0} header:{1}", new Object[] { this, header } );
            }
        }

        /**
         * A null value sends the bare verb, as for DATA and QUIT; otherwise the argument follows
         * one space with line breaks removed.
         */
        private void writeCommand(String command, String value)
                throws IOException {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeCommand",
                    "ENTRY this:{0} command:{1} value:{2}", 
                    new Object[] { this, command, value } );
            }
            if (value == null) {
                writeLine(command);
            } else {
                writeLine(command + " " + removeLineBreaks(value));
            }
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeCommand",
                    "EXIT this:{0} command:{1}", new Object[] { this, command } );
            }
        }

        /**
         * Removes every CR and LF anywhere in the string, not just at the ends; e.g. "a\r\nb"
         * becomes "ab".
         */
        private String removeLineBreaks(String value) {
            return value.replace("\r", "").replace("\n", "");
        }

        /**
         * Every line, command or data, ends in CRLF and is flushed at once, so the server holds
         * the whole command before waitResponse blocks reading.
         */
        private void writeLine(String line) throws IOException {
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "writeLine",
                    "ENTRY this:{0} line:{1}", new Object[] { this, line } );
            }
            smtpWriter.write(line);
            smtpWriter.write("\r\n");
            smtpWriter.flush();
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "writeLine",
                    "EXIT this:{0} line:{1}", new Object[] { this, line } );
            }
        }

        /**
         * Reads one reply, skipping continuation lines whose fourth character is "-", and compares
         * the last line's prefix with the code; end of stream or a different prefix throws
         * UnexpectedSMTPResponseException carrying that line.
         */
        private String waitResponse(String expectedCode) throws IOException,
                ConnectionException {
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "waitResponse",
                    "ENTRY this:{0} expectedCode:{1}", 
                    new Object[] { this, expectedCode } );
            }
            String response = smtpResponseReader.readLine();
            // A multi-line reply ("250-a", "250 b") is read to its last line, the one that counts.
            while (response != null && response.length() > 3 && response.charAt(3) == '-') {
                response = smtpResponseReader.readLine();
            }
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "waitResponse",
                    "this:{0} response:{1}", new Object[] { this, response } );
            }
            // A null expected code is checked against "250".
            String code = expectedCode != null ? expectedCode : "250";
            // A prefix test, so "250" accepts both "250 OK" and a bare "250".
            if (response == null || !response.startsWith(code)) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "waitResponse",
                    "CWPZC1161", new Object[] { expectedCode, response });
                throw new UnexpectedSMTPResponseException(response, expectedCode);
            }
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "waitResponse",
                    "EXIT this:{0} response:{1}", new Object[] { this, response } );
            }
            
            return response;
        }

        /**
         * Streams the body through a Writer that cuts it into protocol lines, after choosing the
         * encoder: multipart encoder, text as given for a marked multipart/mixed body, or base64
         * for the rest; close in the finally pushes out the last partial line.
         */
        private void writeBody() throws IOException {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeBody",
                    "ENTRY this:{0}", new Object[] { this });
            }
            // Gathers chars into line and hands completed lines to writeLine; output happens only
            // at newlines, at the width limit and on close.
            Writer bodyWriter = new Writer() {
                private boolean isFlushed = true;
                private StringBuilder line = new StringBuilder();

                /*
                 * TODO - optimize!
                 * (non-Javadoc)
                 * @see java.io.Writer#write(char[], int, int)
                 */
                public void write(char[] chars, int offset, int len)
                        throws IOException {
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "write",
                            "ENTRY this:{0} chars:{1} offset:{2} len:{3}", 
                            new Object[] { this, chars, offset, len });
                    }
                    // isFlushed becomes false for every char that arrives and is set back to true
                    // only in flushLine, so a buffered but empty line (for example after "\n\n")
                    // is still emitted as a blank line.
                    isFlushed &= (len == 0);
                    // A newline ends the line; chars of 128 and above are dropped; carriage
                    // returns are kept here and removed in flushLine.
                    for (int i = offset; i < (offset + len); i++) {
                        char c = chars[i];
                        isFlushed = false;
                        if (c == '\n') {
                            flushLine();
                        } else if (c < 128) {
                            line.append(c);
                        }
                        // A line is cut once it reaches 73 chars, so a 100-char run without a
                        // newline goes out as lines of 73 and 27 chars.
                        if (line.length() > 72 ) {
                        	flushLine();
                        }
                    }
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "write",
                            "EXIT this:{0}", new Object[] { this });
                    }
                }

                /*
                 * (non-Javadoc)
                 * @see java.io.Writer#flush()
                 */
                public void flush() throws IOException {
                    // Writes nothing: a partial line waits for a newline, the width limit or
                    // close.
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "flush",
                            "this:{0}", new Object[] { this });
                    }
                }

                /*
                 * (non-Javadoc)
                 * @see java.io.Writer#close()
                 */
                public void close() throws IOException {
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "close",
                            "this:{0}", new Object[] { this });
                    }
                    // Emits any unfinished last line, which writeBody relies on through its
                    // finally.
                    flushLine();
                }

                private void flushLine() throws IOException {
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "flushLine",
                            "ENTRY this:{0} isFlushed:{1}", new Object[] { this, isFlushed } );
                    }
                    // Skips when nothing arrived since the last emit, so close after a trailing
                    // newline adds no extra line.
                    if (!isFlushed) {
                        isFlushed = true;
                        /*
                         * Hiding the end representation
                         */
                        if (line.length() > 0 && line.charAt(0) == '.') {
                            // A leading dot is doubled, e.g. ".x" becomes "..x" and "." becomes
                            // "..", so no body line can be read as the end-of-data marker.
                            line.insert(0, '.');
                        }
                        /*
                         * Slow performance but really a special case!
                         */
                        for (int i = 0; i < line.length(); i++) {
                            char c = line.charAt(i);
                            // Removes carriage returns and any char above 127 still in the buffer;
                            // i-- rechecks the same index after each deletion.
                            if (c > 127 || c == '\r' || c == '\n') {
                                line.deleteCharAt(i);
                                i--;
                            }
                        }
                        writeLine(line.toString());
                        // Clearing the length lets the same StringBuilder be reused for the next
                        // line.
                        line.setLength(0);
                    }
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "flushLine",
                            "EXIT this:{0} isFlushed:{1}", new Object[] { this, isFlushed } );
                    }
                }
            };
            try {
                if (multipartBodyEncoder != null) {
                    multipartBodyEncoder.setWriter(bodyWriter);
                    multipartBodyEncoder.encode();
                } else if (encodedBodyObject != null) {
                    /*
                     * Just a premature optimization, can switch to unicode if
                     * necessary.
                     */
                    String charset =
                            MIMEUtilities.getCharacterEncoding(bodyContentType,
                                    SMTP_CHARSET);
                    // The charset is looked up from bodyContentType, with ISO-8859-1 passed as the
                    // fallback.
                    DataUtilities.writeToWriter(bodyWriter, encodedBodyObject,
                            charset);
                } else {
                    // Covers plain bodies and multipart/mixed bodies without MIME-Version; the
                    // constructor already set Content-Transfer-Encoding to base64 for this case.
                    MIMEUtilities.base64EncodeToWriter(bodyWriter, unencodedBodyObject,
                            bodyContentType, SMTP_CHARSET);
                }
            } finally {
                bodyWriter.close();
                if (_logger.isLoggable(Level.FINER)) {
                    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeBody",
                        "EXIT this:{0}", new Object[] { this });
                }
            }
        }
    }

    /**
     * Reads one protocol parameter from the context and trims its text; an absent parameter gives
     * null, which the callers replace with defaults.
     */
    private String getParameterValue(String parameter) throws ConnectionException {
    	Object obj = GlobalContext.zget("/connection/request/protocol/" + parameter, 
    			/*default*/ (Object) null);
    	return (obj == null) ? null : obj.toString().trim();
    }

}
