/*
 * Reads an XML flow document with StAX and builds a SpliceFlow from it. The File and InputStream
 * entry points all lead to the reader-based parse. That parse requires the <process> element
 * before any other element, declares <variable> elements on the flow, and hands every other
 * element to handlers fired as a "parseActivity" event under a synthetic root activity. Once
 * </process> is reached, data links between the root's children are computed and the flow is
 * optionally validated. The custom parserDispatcher falls back to ExtensionActivityParser when no
 * handler is configured for an element.
 */
package zero.assemble.flow.splice.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.manager.Parser;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;
import zero.assemble.flow.util.FlowNamespaceContext;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;

/**
 * Parse a stream that contains an XML flow document and creates the flow.
 */
public class SpliceParser implements Parser {
    /**
     * Creates the flow from the <process> start element. The name attribute is mandatory and must
     * be non-empty. The expressionLanguage attribute defaults to Groovy when absent or empty, and
     * is otherwise trimmed and compared case-insensitively, so " groovy " passes (stored as
     * "groovy") while "JavaScript" raises ParserException.
     */
    private SpliceFlow processProcess(XMLStreamReader reader) {
        String name = reader.getAttributeValue("", "name");
        if ((name != null) && (!(name.equals("")))) {
            String expressionLang =
                    reader.getAttributeValue("", "expressionLanguage");
            if ((expressionLang == null) || (expressionLang.length() == 0)) {
                expressionLang = "Groovy";
            } else {
                expressionLang = expressionLang.trim();
            }
            if (!expressionLang.equalsIgnoreCase("Groovy")) {
                throw new ParserException("Unsupported expression lanugage! " +
                        "The flow engine only supports \"Groovy\" " +
                        "as the expression language!");
            } else {
                SpliceFlow flow = new SpliceFlow(name);
                flow.setExpressionLanguage(expressionLang);
                return flow;
            }
        } else {
            throw new ParserException("Process must have a name! Please Check!");
        }
    }

    /**
     * Parses an XML flow definition from the InputStream and creates the {@link SpliceFlow}.
     *
     * @param inputStream the stream which contains the flow document
     * @param validate    If <code>true</code>, the created flow is validated after parsing.
     *                    If <code>false</code>, the flow is not validated.
     * @return the top level flow that contains the loaded flow document.
     * @throws Exception if the flow document cannot be read or parsed.
     */
    public SpliceFlow parse(InputStream inputStream, boolean validate) throws Exception {
        // The validation flag is stored in the global context before any reading, so it is set
        // even when the document later fails to parse.
        GlobalContext.zput("/request/flow/validation", validate);
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // external entities are never resolved
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader xsreader = inputFactory.createXMLStreamReader(inputStream);
        return parse(xsreader, validate);
    }

    /**
     * Always parses with validation on; use the two-argument form to skip it.
     */
    public SpliceFlow parse(File file) throws Exception {
        // The file stream is closed here once the reader-based parse has finished, whether it
        // succeeded or failed.
        InputStream in = new FileInputStream(file);
        try {
            return parse(in, true);
        } finally {
            in.close();
        }
    }

    public SpliceFlow parse(File file, boolean validate) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            return parse(in, validate);
        } finally {
            in.close();
        }
    }

    /**
     * Walks the events until </process> or the end of the stream, dispatching on each start
     * element. The reader is closed in the finally block on every path, and a failure to close
     * replaces any exception already thrown from the try block with a ParserException.
     */
    protected SpliceFlow parse(XMLStreamReader reader, boolean validate) {
        SpliceFlow flow = null;
        SpliceActivity rootActivity = null;
        try {
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    QName elemName = reader.getName();
                    if (elemName.equals(Constants.QN_PROCESS)) {
                        flow = processProcess(reader);
                        // Every top-level activity is attached under this synthetic root through
                        // the "parent" entry of the event data, and processDataLink later walks
                        // its children.
                        rootActivity = new SpliceActivity("__root__");
                        flow.setRoot(rootActivity);
                        // Only namespace declarations made on the <process> element itself are
                        // copied into the flow's namespace context, keyed by prefix.
                        int n = reader.getNamespaceCount();

                        FlowNamespaceContext nsctx =
                                (FlowNamespaceContext) flow.getNamespaceContext();
                        for (int i = 0; i < n; i++) {
                            String prefix = reader.getNamespacePrefix(i);
                            String namespaceURI = reader.getNamespaceURI(i);
                            nsctx.setNamespace(prefix, namespaceURI);
                        }
                    } else if (elemName.equals(Constants.QN_VARIABLE)) {
                        if (null == flow) {
                            throw new ParserException("<process> is not found.");
                        }
                        processVariable(reader, flow);
                    } else if (null == flow) {
                        throw new ParserException("<process> is not found.");
                    } else {
                        // Handlers receive the flow, the root as parent, the element's local name
                        // and namespace, and the reader still positioned on the element's start.
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("flow", flow);
                        map.put("parent", rootActivity);
                        map.put("localName", elemName.getLocalPart());
                        map.put("namespaceURI", elemName.getNamespaceURI());
                        map.put("reader", reader);
                        try {
                            // The dispatcher's checked exceptions are wrapped as unchecked ones,
                            // so they leave this method without being turned into ParserException.
                            EventEngine.fire("parseActivity", map, parserDispatcher);
                        } catch (FileNotFoundException e) {
                            throw new RuntimeException(e);
                        } catch (NoSuchMethodException e) {
                            throw new RuntimeException(e);
                        }
                    }
                } else if ((event == XMLStreamConstants.END_ELEMENT) &&
                        (reader.getName().equals(Constants.QN_PROCESS))) {
                    break;
                }
            }
            //process the data links
            Utils.processDataLink(flow, rootActivity);

            //validate the metadata of flow
            if (validate) {
                flow.validate();
            }
            return flow;
        } catch (XMLStreamException ex) {
            // StAX failures are reported as ParserException carrying the reader's message and the
            // original cause.
            throw new ParserException("Invalid flow format: " + ex.getMessage(), ex);
        } finally {
            try {
                reader.close();
            } catch (XMLStreamException ex) {
                throw new ParserException(
                        "Failed to close the XML stream reader : " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Declares one flow variable. The name must be a valid Java identifier that is not reserved,
     * and only the name and value attributes may appear. The initial value comes from the value
     * attribute, or else from the element text, so <variable name="count" value="0"/> and
     * <variable name="count">0</variable> both give the expression text "0".
     */
    private void processVariable(XMLStreamReader reader, SpliceFlow flow)
            throws XMLStreamException {

        String name = reader.getAttributeValue("", "name");
        if (name == null) {
            throw new ParserException("<variable> must have a valid name!");
        } else if (!Utils.checkName(name)) {
            throw new ParserException("the variable name \"" + name + "\" is not valid!");
        } else {
            int n = reader.getAttributeCount();
            for (int i = 0; i < n; i++) {
                String attrName = reader.getAttributeLocalName(i);
                if (!attrName.equals("name") && !attrName.equals("value")) {
                    throw new ParserException("Unsupported attribut " +
                            attrName + "\" in <variable> \"" + name + "\"!");
                }
            }
        }
        String value = reader.getAttributeValue("", "value");
        if (value == null) {
            //get the initializing value
            value = reader.getElementText();
        }
        if (value == null) {
            throw new ParserException("No initial value of <variable> \"" + name + "\"!");
        }
        Expression expr = ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(value);
        flow.declareVariable(name, expr);
        // getElementText already leaves the reader on </variable>, so this only moves the cursor
        // when the value came from the attribute and the body still has to be skipped.
        Utils.toEndElement(reader, Constants.QN_VARIABLE);
    }

    /**
     * Resolves handlers as the base dispatcher does, then, if none match, adds a single handler
     * naming ExtensionActivityParser so that elements without a configured parser still reach one.
     */
    public static final EventDispatcher parserDispatcher = new EventDispatcher() {
        @Override
        public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData)
                throws FileNotFoundException, NoSuchMethodException {
            List<HandlerData> handlerDataList = super.resolveHandlers(configuredHandlers, eventData);
            if (handlerDataList.isEmpty()) {
                HandlerInfo info = new HandlerInfo();
                info.handler = "zero.assemble.flow.splice.parser.ExtensionActivityParser.class";
                HandlerData data = new HandlerData(info);
                handlerDataList.add(data);
            }
            return handlerDataList;
        }
    };
}
