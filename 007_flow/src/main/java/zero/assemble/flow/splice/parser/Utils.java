/*
 * Static helpers used while parsing a flow document. They move a StAX reader's cursor to a given
 * start or end tag, and check attributes, inputs and copy elements against activity metadata or
 * fixed lists. They also validate variable names and turn the data dependencies of each activity's
 * expressions into data links on the parent splice activity. When a check finds a violation, it
 * either throws ParserException or only logs a warning through the message bundle, as noted on
 * each method.
 */
package zero.assemble.flow.splice.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.activity.AssignActivity;
import zero.assemble.flow.metadata.Attribute;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.splice.ActivityWithInput;
import zero.assemble.flow.splice.Input;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;
import zero.assemble.flow.util.AttributeUtils;
import zero.assemble.flow.util.DateUtil;

/**
 * Utility methods for parsing the flow docuemnt.
 */
public class Utils {

    private static final String CLASS_NAME = Utils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.assemble.flow.splice.messages");

    /**
     * Scans from the current event, not the next one, so a reader already on the wanted tag does
     * not move; otherwise it advances until both the event type and the name match. The
     * short-circuit keeps getName from being called on events of another type, where StAX does not
     * allow it.
     */
    private static void toElement(
            XMLStreamReader reader,
            int matchedEvent,
            QName tag)
            throws XMLStreamException {
        for (int event = reader.getEventType();
             event != matchedEvent || !reader.getName().equals(tag);
             event = reader.next()) {
        }
    }

    public static void toStartsElement(
            XMLStreamReader reader,
            QName tag)
            throws XMLStreamException {
        toElement(reader, XMLStreamConstants.START_ELEMENT, tag);
    }

    public static void toEndElement(
            XMLStreamReader reader,
            QName tag)
            throws XMLStreamException {
        toElement(reader, XMLStreamConstants.END_ELEMENT, tag);
    }

    /**
     * Requires the reader on a start element and searches forward for a start of tag at any depth
     * below it, returning true with the reader on that start. If the first end element named like
     * the starting tag comes first, it returns false with the reader there.
     */
    public static boolean toChild(XMLStreamReader reader, QName tag)
            throws XMLStreamException {
        int event = reader.getEventType();
        if (event != XMLStreamConstants.START_ELEMENT) {
            throw new XMLStreamException("The current event must be 'start'!");
        }
        QName curretnTag = reader.getName();
        for (; event != XMLStreamConstants.END_ELEMENT ||
                !reader.getName().equals(curretnTag);
             event = reader.next()) {
            if (event == XMLStreamConstants.START_ELEMENT &&
                    reader.getName().equals(tag)) {
                return true;
            }
        }
        return false;
    }

    public static String getDefaultVariableName(String activityName) {
        return activityName;
    }

    /**
     * The assignment expression is built by a new GroovyExpressionParser directly, not through
     * ExpressionParserFactory.
     */
    public static Expression getAssignExpression(SpliceFlow flow, String from, String to) {
        return new GroovyExpressionParser().createAssignExpression(from, to);
    }

    /**
     * Computes data links only for the direct children of the given activity, gathering variable
     * names from input values, expression-valued attributes and assign copies. A name like
     * "fetch_Exception" in an input becomes an error link on "fetch"; this suffix handling applies
     * only to inputs.
     */
    public static void processDataLink(SpliceFlow flow, SpliceActivity spliceActivity) {
        for (Activity activity : spliceActivity.getChildren()) {
            //处理ActivityWithInputs中Input的DataLink
            if (activity instanceof ActivityWithInput) {
                ActivityWithInput activityWithInputs = (ActivityWithInput) activity;
                List<Input> inputList = activityWithInputs.getInputs();
                for (Input input : inputList) {
                    if (input.getValue() != null) {
                        Expression expression = input.getValue();
                        if (expression != null) {
                            for (String variable : expression.getDataDependencies()) {
                                boolean isErrorLink = false;
                                if (variable.endsWith("_Exception")) {
                                    variable = variable.substring(0, variable.length() - "_Exception".length());
                                    isErrorLink = true;
                                }
                                addDataDependency(spliceActivity, activity, variable, isErrorLink);
                            }
                        }
                    }
                }
            }
            //处理Activity中Metadata中Attribute的DataLink
            Map<String, Object> attributes = AttributeUtils.getAttributes(activity);
            for (String attr : attributes.keySet()) {
                Object value = attributes.get(attr);
                if (value instanceof Expression) {
                    List<String> dependencies = (List) ((Expression) value).getDataDependencies();
                    for (String variable : dependencies) {
                        addDataDependency(spliceActivity, activity, variable, false);
                    }
                }
            }

            if (activity instanceof AssignActivity) {
                for (AssignActivity.Copy copy : ((AssignActivity) activity).getCopy()) {
                    Collection<String> variables = copy.getDataDependencies();
                    for (String variable : variables) {
                        addDataDependency(spliceActivity, activity, variable, false);
                    }
                }
            }
        }
    }

    /**
     * A dependency becomes a link only when the variable names a child of the splice activity;
     * names with no matching child are skipped without error.
     */
    private static void addDataDependency(SpliceActivity spliceActivity, Activity activity, String variable, boolean isErrorLink) {
        Activity sourceActivity = spliceActivity.getChild(variable);
        if (sourceActivity != null) {
            spliceActivity.addDataDependency(activity.getName(), sourceActivity.getName(), isErrorLink);
        }
    }

    /**
     * Sets the given Calendar to the date parsed from the text and returns that same, now
     * modified, instance.
     */
    public static Calendar parseTimeExpr(String timeExpr, Calendar cal) {
        cal.setTime((DateUtil.parseDate(timeExpr)));
        return cal;
    }

    /**
     * Collects local names only, so prefixed attributes are compared without their prefix.
     */
    private static List<String> getAllAttributes(XMLStreamReader reader) {
        List<String> attributes = new ArrayList<String>();
        for (int index = 0; index < reader.getAttributeCount(); index++) {
            String attribute = reader.getAttributeLocalName(index);
            attributes.add(attribute);
        }
        return attributes;
    }

    /**
     * Checks only activities in the empty namespace that have metadata; others pass unchecked.
     * Each known attribute present is struck off the list, and a missing one fails only when it is
     * required and has no default and no config. Whatever is left after dropping name is unknown:
     * metadata url and view against attributes name, url and extra leaves [extra] and throws.
     * Returns true whenever it does not throw.
     */
    public static boolean validateAttributes(QName activityType, XMLStreamReader reader) {
        String namespace = activityType.getNamespaceURI();
        if ("".equals(namespace)) {
            String localName = activityType.getLocalPart();
            List<String> attributes = getAllAttributes(reader);
            Metadata metadata = MetadataHelper.getMetadata(activityType);
            if (metadata != null) {
                for (Attribute attribute : metadata.getAttributes()) {
                    if (attributes.contains(attribute.getName())) {
                        //clear
                        attributes.remove(attribute.getName());
                    } else {
                        //check required
                        if (attribute.isRequired() &&
                                attribute.getDefaultValue() == null &&
                                attribute.getConfig() == null) {
                            throw new ParserException(localName + " must contain the attribute \"" + attribute + "\"! Pls Check!");
                        }
                    }
                }
                //ignore some attributes, such as name
                attributes.remove("name");
                if (!attributes.isEmpty()) {
                    throw new ParserException("Unknown attribute \"" + attributes.toString() + "\" in Activity " + localName);
                }
            }
        }
        return true;
    }

    /**
     * Accepts null or yes/no in any case; any other value logs a warning and returns false without
     * throwing.
     */
    public static boolean validateErrorAttribute(String error) {
        if (error != null && !error.equalsIgnoreCase("yes") && !error.equalsIgnoreCase("no")) {
            logger.log(Level.WARNING, "PARSE_ERROR_ATTRIBUTE_ERROR");
            return false;
        }
        return true;
    }

    /**
     * Only "yes", ignoring case, makes an error link, so "YES" gives true while "maybe" logs a
     * warning and gives false.
     */
    public static boolean isErrorLink(String error) {
        validateErrorAttribute(error);
        return "yes".equalsIgnoreCase(error);
    }

    /**
     * Enforces the metadata's input count range for activities with inputs, where a maximum of -1
     * means no upper limit; with min 1 and max 2, three inputs throw. A null input list, or no
     * metadata, skips the check.
     */
    public static boolean validateInputs(Activity current, QName activityType) {
        if (current instanceof ActivityWithInput) {
            String localName = activityType.getLocalPart();
            List<Input> inputs = ((ActivityWithInput) current).getInputs();
            Metadata metadata = MetadataHelper.getMetadata(activityType);
            if (metadata != null) {
                int inputNumMin = metadata.getInput().getMin();
                int inputNumMax = metadata.getInput().getMax();
                if (inputs != null && inputs.size() < inputNumMin) {
                    throw new ParserException("Activity \"" + localName + "\" must have at least " + inputNumMin + " inputs, pls check!");
                } else if (inputs != null && inputNumMax != -1 && inputs.size() > inputNumMax) {
                    throw new ParserException("Activity \"" + localName + "\" only allows at most " + inputNumMax + " inputs, pls check!");
                }
            }
        }
        return true;
    }

    /**
     * Unknown input attributes are only logged as warnings, one per attribute, and never rejected.
     */
    public static void validateInputAttribute(XMLStreamReader reader) {
        List<String> attributes = getAllAttributes(reader);
        List<String> optionalAttrs = new ArrayList<String>();
        optionalAttrs.add("name");
        optionalAttrs.add("value");
        optionalAttrs.add("content-type");
        optionalAttrs.add("file");
        optionalAttrs.add("error");
        for (int index = 0; index < attributes.size(); index++) {
            String attribute = attributes.get(index);
            if (!optionalAttrs.contains(attribute)) {
                logger.log(Level.WARNING, "UNKNOWN_INPUT_ATTRIBUTE", attribute);
            }
        }

    }

    /**
     * A <copy> must carry exactly to and from; a missing to is reported before a missing from, and
     * any extra attribute fails once both are present.
     */
    public static void validateCopy(XMLStreamReader reader, AssignActivity assign) {
        List<String> attrs = getAllAttributes(reader);
        if (!attrs.contains("to")) {
            throw new ParserException("<copy> of Assign activity '" + assign.getName() + "' must have a \"to\" attribute.");
        }
        if (!attrs.contains("from")) {
            throw new ParserException("<copy> of Assign activity '" + assign.getName() + "' must have a \"from\" attribute!");
        }
        attrs.remove("to");
        attrs.remove("from");
        if (attrs.size() != 0) {
            throw new ParserException("<copy> of Assign activity '" + assign.getName() + "' just can have \"from\" and \"to\" attribute!");
        }
    }

    /**
     * Names that checkName refuses as variable names.
     */
    static final List<String> RESERVED_VARIABLES =
            Arrays.asList("app", "request", "user",
                    "event", "config", "flowID", "flowURI");

    /**
     * A name passes when it is non-blank, a Java identifier after trimming, and not one of the
     * reserved names matched exactly as given.
     */
    public static boolean checkName(String name) {
        if (name == null || name.trim().length() == 0) {
            return false;
        }
        if (!isJavaIdentifier(name) || RESERVED_VARIABLES.contains(name)) {
            return false;
        }
        return true;
    }

    /**
     * The first character must be able to start a Java identifier and the rest must be identifier
     * parts, so "_x1" passes and "2x" fails; keywords such as class are not excluded.
     */
    public static boolean isJavaIdentifier(String identifierName) {
        String name = identifierName.trim();
        int length = name.length();
        if (length != 0 && Character.isJavaIdentifierStart(name.charAt(0))) {
            for (int i = 1; i < length; i++) {
                if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
