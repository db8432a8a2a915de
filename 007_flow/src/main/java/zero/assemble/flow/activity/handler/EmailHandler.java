/*
 * Sends one email per send-mail activity. It reads the address, sender, subject, view, outputUri,
 * cc and bcc attributes and an optional single input from the global context. The input decides
 * the body: a view renders it, a map or string becomes plain text, an Atom feed is rendered with
 * the feed view, and other XML is serialized into an attachment. Recipients are split on commas,
 * and the content type comes from the renderer or from the event. The body is encoded with that
 * type's charset, and the send status is stored as the event result.
 */
package zero.assemble.flow.activity.handler;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;

import org.w3c.dom.Node;

import zero.assemble.flow.feed.utils.FeedUtils;
import zero.assemble.flow.splice.InvocationResult;
import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.RenderUtils;
import zero.core.connection.Connection;
import zero.core.connection.EmailConnection;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.xml.XMLSerializer;

/**
 * 
 * Simply flow handler for handling the email processing.
 * 
 */
public class EmailHandler {
    private static final String TEXT_XML_UTF_8 = "text/xml; charset=UTF-8";

    private static final String TEXT_PLAIN_UTF_8 = "text/plain; charset=UTF-8";

    private static final String TEXT_HTML_UTF_8 = "text/html; charset=UTF-8";

    /**
     * This is the view for Atom 1.0 feed inputs; assigning it to view also makes the content type
     * come from the renderer.
     */
    private static final String FEED_VIEW = "feed/atom.gt";

    private static final String CLASS_NAME = EmailHandler.class.getCanonicalName();
    /**
     * Messages such as SEND_MAIL_REQUEST are keys looked up in this package's "messages" resource
     * bundle.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, EmailHandler.class
            .getPackage().getName()
            + ".messages");

    @SuppressWarnings("unchecked")
    public void onSendMailActivity() throws Exception {
        String address = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#"
                + "address");
        // Only the address is required; the sender, view, outputUri, cc and bcc may be null, and
        // the subject defaults to an empty string.
        if (address == null) {
            throw new IllegalArgumentException("The 'address' attribute must be specified!");
        }
        String from = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#"
                + "sender");
        String subject = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#"
                + "subject", "");
        String view = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#" + "view");
        String outputUri = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#"
                + "outputUri");
        String cc = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#" + "cc");
        String bcc = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES + "#" + "bcc");

        List<Object> content = (List<Object>) GlobalContext.zget(ActivityURIs.EVENT_INPUTS);

        // Parse and validate the arguments:
        InvocationResult mailBody = new InvocationResult("", TEXT_PLAIN_UTF_8);
        // The attachment fields stay null unless a non-feed XML input is serialized below.
        Object attachment = null;
        String attachmentContentType = null;
        String attachmentFileName = null;

        if (content != null) {
            // The input list must hold exactly one item, so an empty list is rejected as well as a
            // list of two or more.
            if (content.size() != 1) {
                throw new IllegalArgumentException("Only support emailing 1 item at one time.");
            }
            Object inputData = content.get(0);
            // An explicit view takes precedence over every type-based branch; for example, a map
            // input with a view set is rendered, not flattened into text.
            if (view != null) {
                mailBody = RenderUtils.renderToObject(new InvocationResult(inputData, null), view, outputUri);
            } else if (inputData instanceof Map<?, ?>) {
                // TODO: Encode mime body parts
                mailBody = new InvocationResult(RenderUtils.toString((Map<String, Object>) inputData),
                        TEXT_PLAIN_UTF_8);
            } else if (inputData instanceof String) {
                // This is plain text without line mark-up.
                mailBody = new InvocationResult(inputData, TEXT_PLAIN_UTF_8);
            } else if (inputData instanceof Node || inputData instanceof XMLEventReader) {
                // DOM nodes and StAX readers are both turned into a DOM node, so that the feed
                // check and the serializer work on a single type.
                Node node = DOMUtils.instance.getNode(inputData);
                StringWriter sw = new StringWriter();
                // TODO need addition work here to support other feed formats
                if (FeedUtils.isATOM10Feed(node)) {
                    // Setting view here makes the content-type selection below use the renderer's
                    // result instead of the event content type.
                    view = FEED_VIEW;
                    mailBody = RenderUtils.renderToObject(new InvocationResult(inputData, TEXT_HTML_UTF_8),
                            FEED_VIEW, outputUri);
                } else {
                    // Non-feed XML is sent as a result.xml attachment, with a short plain-text
                    // body.
                    XMLSerializer.serialize(sw, node);
                    mailBody = new InvocationResult(
                            "Please see the attached file. ", TEXT_PLAIN_UTF_8);
                    attachment = sw.toString();
                    attachmentContentType = TEXT_XML_UTF_8;
                    attachmentFileName = "result.xml";
                }
                sw.flush();
            } else {
                // Any other input type, such as a number or a list, stops the send before an email
                // connection is created.
                throw new RuntimeException("Unsupported data type: "
                        + inputData.getClass().getCanonicalName());
            }

        } else {
            // With no input, a view is rendered with null data; without a view, the body stays an
            // empty plain-text string.
            if (view != null) {
                mailBody = RenderUtils.renderToObject(null, view, outputUri);
            } // otherwise, it would be an empty body.
        }

        // Build the email:
        List<String> recipientList = parseAddressList(address);
        // The first parsed address creates the connection and each later one is added to it, so
        // all recipients share one message.
        EmailConnection email = null;
        for (String recipient : recipientList) {
            if (email == null) {
                email = new EmailConnection(recipient);
            } else {
                email.addRecipient(recipient);
            }
        }

        // Reached when the address holds only blanks and commas; for example, " , " parses to an
        // empty list.
        if (email == null) {
            throw new IllegalArgumentException(
                    "The 'address' attribute must contain at least one valid email address!");
        }

        // Set the email options:
        if (cc != null) {
            // Cc and bcc use the same parser, so blank entries between commas are skipped.
            for (String ccRecipient : parseAddressList(cc)) {
                email.addCcRecipient(ccRecipient);
            }
        }

        if (bcc != null) {
            for (String bccRecipient : parseAddressList(bcc)) {
                email.addBccRecipient(bccRecipient);
            }
        }

        // The sender is passed on as read and may be null.
        email.setFromAddress(from);

        email.setSubject(subject);

        // Get the content type that we get from the renderer, render context, or the default:
        String contentType = TEXT_PLAIN_UTF_8;
        // A rendered body takes the renderer's type or the configured default; otherwise the event
        // content type is used. The initial plain-text value is replaced in both branches.
        if (view != null) {
            contentType = getContentTypeFromRenderer(mailBody);
        } else {
            contentType = getContentTypeFromInput();
        }

        /*
         * Send the message. We want to retain the same character encoding as we use in the content
         * type, so here we are doing the translation into a String of the mail body, using the
         * character encoding of the content type determined above, or UTF-8 if none was specified.
         */
        String encoding = MIMEUtilities.getCharacterEncoding(contentType, 
                "UTF-8");
        // The charset of the chosen type decides how the body becomes text; for example,
        // "text/html; charset=ISO-8859-1" gives ISO-8859-1.
        String emailContent = DataUtilities.convertToString(mailBody.getValue(), encoding);

        email.setContent(emailContent, contentType);
        if (attachment != null) {
            email.addAttachment(attachment, attachmentContentType, attachmentFileName);
        }
        // Only the first recipient is logged, together with the body.
        logger.log(Level.INFO, "SEND_MAIL_REQUEST", new Object[] {recipientList.get(0), mailBody});
        Connection.Response response = email.send();
        String result = response.getResponseStatus();
        logger.log(Level.INFO, "SENT_MAIL_RESPONSE", result);
        // The response status string becomes the event result for later activities.
        GlobalContext.zput(ActivityURIs.EVENT_RESULT, result);
    }

    private List<String> parseAddressList(String address) {
        List<String> result = new ArrayList<String>();
        // Splits on commas, trims each piece and drops empty ones, so "a, ,b" yields [a, b].
        String[] list = address.split(",");

        for (String recipient : list) {
            recipient = recipient.trim();
            if (recipient.length() > 0) {
                result.add(recipient);
            }
        }

        return result;
    }

    private String getContentTypeFromRenderer(InvocationResult mailBody) {
        // Renderers can set the content type - that's more accurate than analyzing the content.
        String contentType = mailBody.getContentType();

        // Falls back to the configured default when the renderer left the type unset.
        if (contentType == null) {
            contentType = (String) GlobalContext.zget("/config/defaultContentType");
        }

        return contentType;
    }

    private String getContentTypeFromInput() {
        String contentType = (String) GlobalContext.zget(ActivityURIs.EVENT_CONTENT_TYPE);
        // A form-encoded request type is replaced by plain UTF-8 text; any other value, including
        // null, is returned unchanged.
        if ("application/x-www-form-urlencoded".equals(contentType)) {
            contentType = TEXT_PLAIN_UTF_8;
        }

        return contentType;
    }

}
