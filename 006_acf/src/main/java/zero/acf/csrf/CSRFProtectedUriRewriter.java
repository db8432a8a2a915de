package zero.acf.csrf;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.acf.api.html.Filter;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.api.html.Target;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtector;
import zero.core.security.CSRFProtectorInternals;
import zero.core.utils.URIUtils;

/**
 *  This is the main filter for CSRFProtection.  It filters HTML tags and their
 *  attributes as instructed in the rule file.
 *  Normally, it encodes link URIs with CSRF authenticator.
 *  The rule file defines the rewritable attributes.
 *  It can also add JavaScript code to patch specific JavaScript code often used.
 */
public class CSRFProtectedUriRewriter extends Filter {

    private static String CLS = CSRFProtectedUriRewriter.class.getName();
    private static Logger logger =
        Logger.getLogger(CLS, "zero.acf.resource.messages");

    // Attribute names used in the rule file
    public static final String TAG = "tag";
    public static final String ATTRIBUTE = "attribute";
    /** The attribute name to specify the encoding type of the attribute value.
     *  The possible values are ENCODING_TYPE_URI and ENCODING_TYPE_FORM.
     *  When enc-type=uri is specified, it rewrites the attribute value into a
     *  URI protected with the CSRF authenticator.
     *  When enc-type=form is specified, it inserts a hidden "Pzcsrf" input field
     *  carrying the authenticator right after the start of the tag having the attribute.
     */
    public static final String ENCODING_TYPE = "enc-type";
    public static final String ENCODING_TYPE_URI = "uri";
    public static final String ENCODING_TYPE_FORM = "form";

    /**
     * Tells how an attribute is rewritten: URI changes the attribute value, and FORM adds a hidden
     * field after the element start.
     */
    enum EncodingType { URI, FORM };

    /** Maps tag name in lower-case chars to the map of attributes (in lower-case chars).
     *  The attribute map maps attribute names (in lower-case) to EncodingType.
     */
    private Map<String, Map<String,EncodingType>> _rewritableElements;
    /** List of JavaScript patching tips */
    private List<ScriptPatch> _patchableScripts;

    /**
     * Any script whose src ends with scriptSuffix makes all patchScripts queue for insertion after
     * that script element.
     */
    private static final class ScriptPatch {
        public final String scriptSuffix;
        public final List<String> patchScripts;

        public ScriptPatch(final String scriptSuffix, final List<String> patchScripts) {
            this.scriptSuffix = scriptSuffix;
            this.patchScripts = patchScripts;
        }
    }

    /** When attaching JavaScript code, this flag tells if we need to protect
     *  it against CSRF.  It is set when the rules rewrite the src attribute of
     *  script tags.
     */
    private boolean _scriptsNeedCSRFProtection = false;
    private List<String> _scriptsToBeAttached = new ArrayList<String>();

    /**
     *
     * @param next Next filter to forward the SAX events.
     * @param filterRule  FilterRule object with a single, globally scoped target.
     * @param isProcess  Passed on to the base filter.
     */
    public CSRFProtectedUriRewriter(AbstractFilter next, FilterRule filterRule,
            Boolean isProcess, String encoding) throws ActiveContentException {
        super(next, filterRule, isProcess, encoding);
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "CSRFProtectedUriRewriter", new Object[] {next, filterRule, isProcess});
        }
        // Only an empty target list is rejected; when there are several targets, only the first is
        // read.
        if (filterRule.getTarget().size() < 1) {
            throw new IllegalArgumentException(CLS + " tolerates only one target");
        }
        final Target target = (Target) filterRule.getTarget().get(0);
        // Only a target whose scope is exactly "default" is accepted.
        if (!"default".equals(target.getScope())) {
            throw new IllegalArgumentException(CLS + " tolerates only rules with global scope");
        }
        _rewritableElements = new HashMap<String, Map<String,EncodingType>>();
        final Iterator<Map<String,String>> ruleIter = target.getRules().iterator();
        while (ruleIter.hasNext()) {
            final Map<String,String> rule = ruleIter.next();
            // verify the rule is well-formed
            if (!( rule.containsKey(TAG) && rule.containsKey(ATTRIBUTE)
                   && ((rule.size() == 2) || ((rule.size() == 3) &&
                                        rule.containsKey(ENCODING_TYPE)))) ) {
                // Each rule needs tag and attribute, and may have only enc-type besides, e.g.
                // {tag, attribute} or {tag, attribute, enc-type}.
                throw new IllegalArgumentException(CLS + " requires rules with attributes ``" + TAG +
                        "'' , ``" + ATTRIBUTE + "''  and (optional)  ``" + ENCODING_TYPE + "''");
            }
            final String tag = rule.get(TAG).toLowerCase(); // enforce to be lower-case
            final String attribute = rule.get(ATTRIBUTE).toLowerCase(); // enforce to be lower-case
            // A missing or unknown enc-type means URI; only "form", in any case, selects FORM.
            EncodingType encType = EncodingType.URI;
            if (ENCODING_TYPE_FORM.equalsIgnoreCase(rule.get(ENCODING_TYPE))) {
                encType = EncodingType.FORM;
            }
            // When the same tag and attribute appear twice, the later rule's encoding replaces the
            // earlier one.
            if (_rewritableElements.containsKey(tag)){
                _rewritableElements.get(tag).put(attribute, encType);
            } else { 
                Map<String,EncodingType> attrMap = new HashMap<String,EncodingType>();
                attrMap.put(attribute, encType);
                _rewritableElements.put(tag, attrMap);
            }
            // When we see "<script src=" we need to protect JavaScript to be attached
            if ("script".equals(tag) && "src".equals(attribute)) {
                // Patch script URIs get protected only when script src is one of the rewritten
                // attributes.
                _scriptsNeedCSRFProtection = true;
            }
        }
        String ctxRoot = (String)GlobalContext.zget("/config/contextRoot", "");
        List<String> dojoPatchScripts = new ArrayList<String>();
        dojoPatchScripts.add(ctxRoot + "/zero/js/csrfBasic.js");
        dojoPatchScripts.add(ctxRoot + "/zero/js/csrfDojo.js");
        _patchableScripts = new ArrayList<ScriptPatch>();
        // The uncompressed name is listed first. Only the first matching suffix is applied, and
        // both entries share the same script list.
        _patchableScripts.add(new ScriptPatch("dojo.js.uncompressed.js", dojoPatchScripts));
        _patchableScripts.add(new ScriptPatch("dojo.js", dojoPatchScripts));
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "CSRFProtectedUriRewriter");
        }
    }

    /** startElement() method that gets invoked with applicableRules parameter.
     *  @see org.xml.sax.ContentHandler.startElement
     *  @see Filter.startElement
     */
    public void startElement2(String uri, String localName, String qName,
            Attributes attrs, List applicableRules) throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "startElement", new Object[]{uri, localName, qName, attrs});
        }

        // Wrap the attributes so that their values can be rewritten.
        final int attrLength = (attrs == null ? 0 : attrs.getLength());
        // nattrs is null when there are no attributes. Every loop below is bounded by attrLength,
        // so it is never dereferenced in that case.
        final CSRFAttributes nattrs = (attrLength == 0 ?  null : new CSRFAttributes(attrs));

        // Compare the localName in lower-case (for robustness).
        final String localNameInLowerCase = localName.toLowerCase();

        // base URI needs special treatment because it affects subsequent link destinations.
        // We cannot allow to use different domains as base URI.
        // An insecure or malformed base href drops the whole element.
        if ("base".equals(localNameInLowerCase)) {
            // At the first href: a secure base goes on to later attributes, while an insecure or
            // malformed one returns before forwarding, so the element is dropped.
            for (int i = 0; i < attrLength; i++) {
                final String attr = nattrs.getLocalNameInLowerCase(i);
                if ("href".equals(attr)) {
                    final String baseUriStr = nattrs.getValue(i);
                    try {
                        final URI baseUri = new URI(baseUriStr);
                        if (CSRFProtector.isSecureBASETag(baseUri)){
                            // Continues to scan the remaining attributes instead of dropping the
                            // tag.
                            continue;
                        }
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.logp(Level.SEVERE, CLS, "startElement2",
                                    "document.refers.remote.server.error", new String[] {
                                    (String)GlobalContext.zget("/request/uri"),
                                    baseUriStr });
                        }
                    } catch (final URISyntaxException e){
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.logp(Level.SEVERE, CLS, "startElement2",
                                    "document.contains.illegal.href.error",
                                    new String[] {(String)GlobalContext.zget("/request/uri"),
                            baseUriStr });
                        }
                    }
                    // Nothing is passed to next for this element, and no matching end element is
                    // filtered here.
                    return ;
                }
            }
        }

        // Scan <script> tag from the rule set for possible extra information
        // to be attached to the tag.  For each entry, we maintain a script to be 
        // attached as a separate script tag following the current script.
        // Only the first src attribute is examined.
        if ("script".equals(localNameInLowerCase)) {
            for (int i = 0; i < attrLength; i++) {
                final String attr = nattrs.getLocalNameInLowerCase(i);
                if (!"src".equals(attr)) { continue; }
                final String val = nattrs.getValue(i);
                for (final Iterator<ScriptPatch> p = _patchableScripts.iterator();
                p.hasNext(); ) {
                    final ScriptPatch patch = (ScriptPatch) p.next();
                    // Only the first patch whose suffix matches applies, so each script src adds
                    // at most one patch list.
                    if (val.endsWith(patch.scriptSuffix)) {
                        _scriptsToBeAttached.addAll(patch.patchScripts);
                        break;
                    }
                }
                // Only the first src attribute is examined.
                break;
            }
        }

        // We insert a form field when we use enc-type=form for the tag attribute.
        // In that case, we create and save a AttributesImpl object for the hidden
        // "Pzcsrf" field carrying the CSRF authenticator.
        org.xml.sax.helpers.AttributesImpl formFieldAttrs = null;
        // Attribute names are matched in lower case, which agrees with the keys lower-cased when
        // the rules were read.
        if (_rewritableElements.containsKey(localNameInLowerCase)) {
            final Map<String,EncodingType> uriAttrs = (Map<String,EncodingType>)_rewritableElements.get(localNameInLowerCase);
            for (int i = 0; i < attrLength; i++) {

                // Currently we encode the attribute values into the URI using CSRF Authenticator
                final String attr = nattrs.getLocalNameInLowerCase(i);
                if (uriAttrs.containsKey(attr)) {
                    final String uriAttrVal = nattrs.getValue(i);
                    try {
                        final URI oldLoc = new URI(uriAttrVal);

                        // Only rewrite URIs that need protection
                        if (CSRFProtector.doIncludeProtection(oldLoc)) {
                            if (uriAttrs.get(attr) == EncodingType.FORM) {
                                // If several FORM attributes need protection, only the last one's
                                // hidden field is kept.
                                formFieldAttrs = new org.xml.sax.helpers.AttributesImpl();
                                formFieldAttrs.addAttribute(null, "type", null,
                                    "NAME_TOKEN_GROUP", "hidden");
                                formFieldAttrs.addAttribute(null, "name", null,
                                    "CDATA", "Pzcsrf");
                                formFieldAttrs.addAttribute(null, "value", null,
                                    "CDATA", CSRFProtectorInternals.getAuthenticator(oldLoc));
                            } else { // must be EncodingType.URI
                                final URI newLoc = CSRFProtector.getProtectedUri(oldLoc);
                                // The value is replaced in the wrapper, so the next filter sees
                                // the protected URI.
                                nattrs.setValue(i, newLoc.toASCIIString());
                            }
                        }
                    } catch (final URISyntaxException e) {
                        // The attribute value is not a valid URI, just leave it as is.
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.logp(Level.WARNING, CLS, "startElement2",
                                "document.contains.illegal.uri.warning",
                                new Object[] {attr, localName, 
                                    GlobalContext.zget("/request/uri"), uriAttrVal});
                        }
                    }
                }
            }
        }

        // The original element has to be started before the hidden INPUT, so the field is nested
        // inside it, e.g. inside a form.
        next.startElement(uri, localName, qName, nattrs);
        if (formFieldAttrs != null) {
            // An empty INPUT element is emitted at once, with a start and an end.
            next.startElement(null, "INPUT", null, formFieldAttrs);
            next.endElement(null, "INPUT", null);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "startElement");
        }
    }
    

    /** endElement2() method; forwards the event and, after a script element,
     *  inserts any pending patch scripts.
     *  @see org.xml.sax.ContentHandler.endElement
     */
    public void endElement2(String uri, String localName, String qName) throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "endElement2", new Object[]{uri, localName, qName});
        }

        // Patch scripts are inserted after the closing script event, so they follow it as sibling
        // elements.
        next.endElement(uri, localName, qName);
        if ("script".equalsIgnoreCase(localName) &&
            _scriptsToBeAttached.size() > 0) {
            insertPatchScripts();
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "endElement2", new Object[]{uri, localName, qName});
        }
    }

    private void insertPatchScripts() throws SAXException {
        while (_scriptsToBeAttached.size() > 0) {
            // Entries are taken in queue order and removed before forwarding, so a failure in next
            // does not replay the same entry.
            String scriptURI = URIUtils.getRelativeUri(_scriptsToBeAttached.get(0));
            if (_scriptsNeedCSRFProtection) {
                // Applied only when the rules rewrite script src, so inserted scripts are treated
                // like the page's own scripts.
                scriptURI = CSRFProtector.getProtectedUri(scriptURI);
            }
            final org.xml.sax.helpers.AttributesImpl scriptAttrs =
                new org.xml.sax.helpers.AttributesImpl();
            scriptAttrs.addAttribute(null, "type", null,
                "NAME_TOKEN_GROUP", "text/javascript");
             scriptAttrs.addAttribute(null, "src", null,
                 "CDATA", scriptURI);
            _scriptsToBeAttached.remove(0);
            next.startElement(null, "script", null, scriptAttrs);
            next.endElement(null, "script", null);
        }
    }

    public void setDocumentLocator(Locator locator) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "setDocumentLocator", new Object[] {locator});
        }

        next.setDocumentLocator(locator);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "setDocumentLocator", new Object[] {locator});
        }
    }

    /** 
     * Wrapper to relax immutability property of SAX Attributes.
     * Values can be replaced, and values and lower-cased local names
     * are cached per index.
     */
    private static class CSRFAttributes implements Attributes {

        private final Attributes attrs;
        private final String[] localNameInLowerCase;
        private final String[] modifiedValue;

        private CSRFAttributes(final Attributes attrs) {
            this.attrs = attrs;
            // Both arrays are sized once from the wrapped attributes, and each index is filled
            // lazily on first access.
            this.modifiedValue = new String[attrs.getLength()];
            this.localNameInLowerCase = new String[attrs.getLength()];
        }

        public final int getIndex(final String qName) {
            return this.attrs.getIndex(qName);
        }

        public final int getIndex(final String uri, final String localName) {
            return this.attrs.getIndex(uri, localName);
        }

        public final int getLength() {
            return this.attrs.getLength();
        }
        public final String getLocalName(final int index) {
            return this.attrs.getLocalName(index);
        }
        
        public final String getQName(final int index) {
            return this.attrs.getQName(index);
        }
        public final String getType(final int index) {
            return this.attrs.getType(index);
        }
        public final String getType(final String qName) {
            return this.attrs.getType(qName);
        }
        public final String getType(final String uri, final String localName) {
            return this.attrs.getType(uri, localName);
        }

        public final String getURI(final int index) { 
            return this.attrs.getURI(index);
        }

        public final String getValue(final int index) {
            String value = this.modifiedValue[index];
            if (value == null) {
                // An index with no replacement reads from the wrapped attributes and caches the
                // value. A replaced value is returned as set.
                value = this.modifiedValue[index] = this.attrs.getValue(index);
            }
            return value;
        }
        public final String getValue(final String qName) {
            final int index = this.getIndex(qName);
            // An unknown name gives index -1 here, which returns null.
            return (index < 0) ? null : getValue(index);
        }
        public final String getValue(final String uri, final String localName) {
            final int index = this.getIndex(uri, localName);
            return (index < 0) ? null : getValue(index);
        }

        /**
         * Used to replace a value; later calls to getValue for this index return the new value.
         */
        private final void setValue(final int index, final String value) {
            this.modifiedValue[index] = value;
        }

        private final String getLocalNameInLowerCase(final int index) {
            String value = this.localNameInLowerCase[index];
            if (value == null) {
                // Cached per index, so each local name is lower-cased only once. A null local name
                // fails here.
                value = this.localNameInLowerCase[index] = this.attrs.getLocalName(index).toLowerCase();
            }
            return value;
        }
    }
}
