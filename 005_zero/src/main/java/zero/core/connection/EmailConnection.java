/*
 * Collects the pieces of one email through setters and sends nothing until send(). Each send()
 * builds a new Connection, so calling send() twice posts the mail twice. The constructor's address
 * is both the mailto target and the first To recipient.
 */
package zero.core.connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An email: a POST to mailto:&lt;first recipient&gt;, sent by the SMTP transport (host and port from
 * /config/connection/defaults/smtp). Further recipients go in the To, Cc and Bcc headers; with
 * attachments the body is a multipart/mixed MultipartBody whose first part is the content.
 */
public class EmailConnection {

	private final String to;
	private final List<Object> recipients = new ArrayList<Object>();
	private final List<Object> ccRecipients = new ArrayList<Object>();
	private final List<Object> bccRecipients = new ArrayList<Object>();
	private String from;
	private String subject;
	private Object content;
	private String contentType;
	private final List<Object[]> attachments = new ArrayList<Object[]>();

	public EmailConnection(String to) {
		this.to = to;
		// Because the target is added here, the To header lists every recipient, the target
		// included.
		recipients.add(to);
	}

	public void addRecipient(String address) {
		recipients.add(address);
	}

	public void addCcRecipient(String address) {
		ccRecipients.add(address);
	}

	public void addBccRecipient(String address) {
		bccRecipients.add(address);
	}

	public void setFromAddress(String address) {
		from = address;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String body, String contentType) {
		this.content = body;
		this.contentType = contentType;
	}

	/** @param body a String, byte[], InputStream or Reader */
	public void addAttachment(Object body, String contentType, String fileName) {
		// Stored as {body, contentType, fileName}; send() reads the entries back by index 0, 1 and
		// 2.
		attachments.add(new Object[] { body, contentType, fileName });
	}

	public Connection.Response send() throws IOException, ConnectionException {
		Connection c = new Connection("mailto:" + to, Connection.Operation.POST);
		// setRequestHeader replaces any earlier values and copies the list into a Vector.
		c.setRequestHeader("To", recipients);
		if (!ccRecipients.isEmpty()) {
			c.setRequestHeader("Cc", ccRecipients);
		}
		if (!bccRecipients.isEmpty()) {
			c.setRequestHeader("Bcc", bccRecipients);
		}
		if (from != null) {
			c.addRequestHeader("From", from);
		}
		if (subject != null) {
			c.addRequestHeader("Subject", subject);
		}
		// Missing content is sent as an empty string, so with attachments the first part always
		// exists.
		Object text = content == null ? "" : content;
		if (attachments.isEmpty()) {
			if (contentType != null) {
				// The content type goes in a header only when there are no attachments; otherwise
				// it is set on the first part, under the multipart/mixed body.
				c.addRequestHeader("Content-Type", contentType);
			}
			c.setRequestBody(text);
		} else {
			MultipartBody body = new MultipartBody("multipart/mixed");
			MultipartBody.Part first = body.addPart(text);
			if (contentType != null) {
				first.setProperty("Content-Type", contentType);
			}
			for (Object[] a : attachments) {
				MultipartBody.Part part = body.addPart(a[0]);
				if (a[1] != null) {
					part.setProperty("Content-Type", (String) a[1]);
				}
				// For example, "a.pdf" gives attachment; filename="a.pdf", and a null name gives
				// plain attachment.
				part.setProperty("Content-Disposition", a[2] == null ? "attachment" : "attachment; filename=\"" + a[2] + "\"");
			}
			c.setRequestBody(body);
		}
		return c.getResponse();
	}
}
