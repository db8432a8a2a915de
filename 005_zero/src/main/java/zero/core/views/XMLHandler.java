package zero.core.views;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Node;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.xml.ObjectToXml;
import zero.xml.XMLSerializer;

/**
 * Serializes the object stored at /request/xml/output to the request writer as XML. It sets the
 * Content-Type to application/xml if none is set. A DOM Node is written as it is. Any other object
 * is first converted by ObjectToXml, using an optional root element name and the idRefs flag. An
 * optional stylesheet name is resolved under app/views and passed to the serializer. Checked
 * failures are rethrown unchecked, and a missing output only logs a warning.
 */
public class XMLHandler {
    private static final String CLAZZ_NAME = XMLHandler.class.getCanonicalName();

    private static final Logger LOGGER = Logger.getLogger(CLAZZ_NAME, "zero.core.views.messages");

    public static final String APPLICATION_XML = "application/xml";
    public static final String XML_OUTPUT = "/request/xml/output";
    public static final String XML_ROOTELEMENT = "/request/xml/rootElement";
    public static final String XML_STYLESHEET = "/request/xml/stylesheet";
    public static final String XML_IDREFS = "/request/xml/idRefs";

    public void onRender() {
        // This is used as a sentinel, so a missing key is told apart from a stored null.
        Object output = GlobalContext.zget(XML_OUTPUT, this);

        // set the Content-Type (if needed)
        if (!GlobalContext.zcontains("/request/headers/out/Content-Type")) {
            GlobalContext.zput("/request/headers/out/Content-Type", APPLICATION_XML);
        }

        if (output != this) {
            try {
                File stylesheet = null;
                // Optional stylesheet, resolved relative to app/views
                String stylesheetName = (String) GlobalContext.zget(XML_STYLESHEET, null);
                if (stylesheetName != null) {
                    String stylesheetPath = "app/views";
                    // Both "/main.xsl" and "main.xsl" map to app/views/main.xsl, so only one slash
                    // joins the parts.
                    if (stylesheetName.startsWith("/")) {
                        stylesheetPath += stylesheetName;
                    } else {
                        stylesheetPath += "/" + stylesheetName;
                    }
                    stylesheet = VDirectory.getVFile(stylesheetPath);
                }
                String rootElementName = (String) GlobalContext.zget(XML_ROOTELEMENT, null);

                Object idRefs = GlobalContext.zget(XML_IDREFS, Boolean.FALSE);
                boolean displayIdReferences = false;
                // Only a Boolean turns id references on. Any other value logs a warning and leaves
                // them off. A stored null also leaves them off, but without a warning.
                if (idRefs instanceof Boolean) {
                    displayIdReferences = (Boolean) idRefs;
                } else if (idRefs != null) {
                    LogHelper.log(LOGGER, Level.WARNING, CLAZZ_NAME, "onRender", "IDREFS_NOT_BOOLEAN", XML_IDREFS);
                }
                // A ready DOM node skips the object conversion, so the root element name and
                // idRefs settings are ignored for it.
                if (output instanceof Node) {
                    XMLSerializer.serialize((PrintWriter) GlobalContext.zget("/request/writer"), (Node) output, stylesheet);
                } else {
                    if (rootElementName != null) {
                        XMLSerializer.serialize((PrintWriter) GlobalContext.zget("/request/writer"), ObjectToXml.toXml(output, displayIdReferences, rootElementName), stylesheet);
                    } else {
                        XMLSerializer.serialize((PrintWriter) GlobalContext.zget("/request/writer"), ObjectToXml.toXml(output, displayIdReferences), stylesheet);
                    }
                }
            } catch (IllegalAccessException iae) {
                throw new RuntimeException(iae);
            } catch (InvocationTargetException ite) {
                throw new RuntimeException(ite);
            } catch (IntrospectionException ie) {
                throw new RuntimeException(ie);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        } else {
            LogHelper.log(LOGGER, Level.WARNING, CLAZZ_NAME, "onRender", "MISSING_OUTPUT", XML_OUTPUT);
        }
    }
}
