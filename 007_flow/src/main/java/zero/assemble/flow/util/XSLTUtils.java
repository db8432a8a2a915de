/*
 * Loads XSLT style sheets over a connection and compiles them into Transformers, and serializes
 * DOM nodes to text. createTransformer fetches the sheet with a GET request and fails unless the
 * status is "200". It creates a new TransformerFactory for each call and installs a delegating
 * ErrorListener on that factory. The delegate logs every problem before passing it on. A separate
 * identity Transformer is used for serialize, and DOM results are built from documents produced by
 * DOMUtils.
 */
package zero.assemble.flow.util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

import zero.core.connection.Connection;

public class XSLTUtils {
    private static final String CLASS_NAME = XSLTUtils.class.getCanonicalName();

    /**
     * Messages are resolved from the package's "messages" resource bundle, so log calls pass the
     * key "WARN_XSLT_TRANSFORMER" rather than text.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, XSLTUtils.class.getPackage()
            .getName() + ".messages");

    public static final XSLTUtils instance = new XSLTUtils();

    protected XSLTUtils() {
    }

    public static Transformer createTransformer(String url) throws Exception {
        Connection.Response response = Connection.doGET(url);
        if (!"200".equals(response.getResponseStatus())) {
            throw new FileNotFoundException("xsl style-sheet not found: " + url);
        }
        InputStream is = response.getResponseBodyInputStream();
        // The URL serves as the system id, so relative xsl:import and xsl:include references
        // resolve against the sheet's own location.
        StreamSource xsl = new StreamSource(is, url);
        TransformerFactory tFactory = TransformerFactory.newInstance();

        String className = tFactory.getClass().getName();
        // The version-warning attribute is set only for a Saxon factory, detected by its class
        // name.
        if (className.startsWith("net.sf.saxon.")) {
            tFactory.setAttribute(VERSION_WARNING, false);
        }

        ErrorListener errorListener = tFactory.getErrorListener();
        // The listener is wrapped only when it is not already a delegate, so a problem is logged
        // once and not by nested wrappers.
        if (!(errorListener instanceof XSLTErrorListenerDelegate)) {
            ErrorListener errorListenerDelegate = new XSLTErrorListenerDelegate(errorListener);
            tFactory.setErrorListener(errorListenerDelegate);
        }
        return tFactory.newTransformer(xsl);
    }

    private static class XSLTErrorListenerDelegate implements ErrorListener {

        private ErrorListener defaultErrorListener;

        public XSLTErrorListenerDelegate(ErrorListener errorListener) {
            this.defaultErrorListener = errorListener;
        }

        /**
         * Logs the problem, lets the original listener handle it, then rethrows so that
         * compilation or transformation stops.
         */
        public void error(TransformerException te) throws TransformerException {
            logger.logp(Level.WARNING,
                    CLASS_NAME + "$XSLTErrorListenerDelegate",
                    "error",
                    "WARN_XSLT_TRANSFORMER",
                    te);

            defaultErrorListener.error(te);
            throw te;
        }

        public void fatalError(TransformerException te) throws TransformerException {
            logger.logp(Level.WARNING,
                    CLASS_NAME + "$XSLTErrorListenerDelegate",
                    "fatalError",
                    "WARN_XSLT_TRANSFORMER",
                    te);

            defaultErrorListener.fatalError(te);
            throw te;
        }

        /**
         * Warnings are logged and forwarded but never rethrown, so processing continues.
         */
        public void warning(TransformerException te) throws TransformerException {
            logger.logp(Level.WARNING,
                    CLASS_NAME + "$XSLTErrorListenerDelegate",
                    "warn",
                    "WARN_XSLT_TRANSFORMER",
                    te);

            defaultErrorListener.warning(te);
        }
    }

    /**
     * @return a DOMResult for a DocumentFragment.
     */
    public DOMResult createDOMResultForFragment() {
        // A fragment can hold several top-level nodes, which a Document cannot.
        return new DOMResult(DOMUtils.instance.getDocumentBuilder().newDocument()
                .createDocumentFragment());
    }

    public DOMResult createDOMResult() {
        return new DOMResult(DOMUtils.instance.getDocumentBuilder().newDocument());
    }

    public static void serialize(Writer writer, Node node) {
        serialize(writer, node, null);
    }
    
    /**
     * With null properties, the output has no XML declaration and is indented. Otherwise only the
     * given properties are applied. A TransformerException is rethrown as an unchecked
     * RuntimeException.
     */
    public static void serialize(Writer writer, Node node, Properties properties) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            if (properties == null) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            } else {
                transformer.setOutputProperties(properties);
            }
            DOMSource source = new DOMSource(node);
            StreamResult sResult = new StreamResult(writer);
            transformer.transform(source, sResult);
        } catch (TransformerException te) {
            throw new RuntimeException(te);
        }
    }

    /**
     * Attribute key set to false on Saxon factories in createTransformer.
     */
    private static final String VERSION_WARNING = "http://saxon.sf.net/feature/version-warning";
}
