/*
 * Parses one activity element from a StAX stream into an Activity and registers it with its flow.
 * onParseActivity reads the flow, parent, element name and shared reader from the /event/ slots of
 * GlobalContext, builds the activity through the subclass's newActivity, then reads events until
 * the activity's own end tag. During that loop control children go to processControl, input
 * children go to processInput, and any other start tag goes to the parseBody hook. completeParsing
 * then validates the activity, unless /request/flow/validation is false, and adds it under the
 * parent. Handlers that consume a child move the shared reader to that child's end tag with
 * Utils.toEndElement before the loop resumes.
 */
package zero.assemble.flow.splice.parser;

import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.splice.ActivityWithInput;
import zero.assemble.flow.splice.Input;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;
import zero.core.context.GlobalContext;

/**
 * Subclasses supply newActivity and may override parseBody, completeParsing or validate to handle
 * their own children and checks.
 */
public abstract class ActivityParser {

	private final static String CLASS_NAME = ActivityParser.class
			.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.assemble.flow.splice.messages");

	/**
	 * Called once per activity while the reader still sits on the activity's start tag, so
	 * implementations can read its attributes but must not move the reader.
	 */
	public abstract Activity newActivity(SpliceFlow flow, QName activityQN,
			String name, XMLStreamReader reader);

	public void onParseActivity() throws Exception {
		SpliceFlow flow = (SpliceFlow) GlobalContext.zget("/event/flow");
		SpliceActivity parent = (SpliceActivity) GlobalContext
				.zget("/event/parent");
		String localName = (String) GlobalContext.zget("/event/localName");
		String namespaceURI = (String) GlobalContext.zget("/event/namespaceURI");
		QName activityQN = new QName(namespaceURI, localName);
		XMLStreamReader reader = (XMLStreamReader) GlobalContext.zget("/event/reader");
		// Validation is on when the context has no value under this key, because of the
		// Boolean.TRUE default.
		boolean doValidation = (Boolean) GlobalContext.zget("/request/flow/validation", Boolean.TRUE);

		// Validate the attributes of the activity
		if (doValidation) {
			Utils.validateAttributes(activityQN, reader);
		}

		// Get the name of the activity
		String name = reader.getAttributeValue("", Constants.ATTR_NAME);
		// The name is checked before newActivity runs, so subclasses always receive a name that
		// passed Utils.checkName.
		if (!Utils.checkName(name))
			throw new ParserException("The name \"" + name
					+ "\" of the Activity \"" + localName + "\" is not valid!");

		Activity current = newActivity(flow, activityQN, name, reader);

		// Text, comments and end tags of other elements are passed over; only an end tag whose
		// QName equals activityQN ends the loop.
		out: while (true) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				QName nodeName = reader.getName();
				if (nodeName.equals(Constants.QN_CONTROL)) {
					processControl(flow, parent, activityQN, current, reader);
				} else if (nodeName.equals(Constants.QN_INPUT)) {
					// parse literal input
					Input input = processInput(flow, parent, activityQN,
							current, reader);
					// An activity that does not implement ActivityWithInput rejects an input child
					// with a ParserException.
					if (current instanceof ActivityWithInput) {
						((ActivityWithInput) current).addInput(input);
					} else if (input != null) {
						throw new ParserException("The activity \""
								+ current.getName() + "\" can not has inputs!");
					}
				} else {
					// Allow subclass to parse its body
					parseBody(flow, parent, activityQN, current, reader);
				}
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				// End this activity
				if (reader.getName().equals(activityQN)) {
					// Runs before the break, while the reader is still on the activity's end tag.
					completeParsing(flow, parent, activityQN, current, reader);
					break out;
				}
			}
		}
	}

	protected void processControl(SpliceFlow flow, SpliceActivity parent,
			QName activityQN, Activity current, XMLStreamReader reader)
			throws Exception {
		String sourceName = reader
				.getAttributeValue("", Constants.ATTR_LINK_SRC);
		// An empty source attribute is treated the same as a missing one.
		if (sourceName == null || sourceName.equals("")) {
			throw new ParserException("<control> of activity '"
					+ current.getName() + "' must have a \"source\" attribute!");
		} else {
			String transitionCondition = reader.getAttributeValue("",
					Constants.ATTR_TRANSITION_CONDITION);
			try {
				// With no transitionCondition attribute, null reaches createExpression, and the
				// Groovy parser returns a null expression for it.
				Expression expr = ExpressionParserFactory.instance.getParser(flow)
						.createExpression(transitionCondition);
				String error = reader.getAttributeValue("",
						Constants.ATTR_LINK_ERROR);
				boolean errorLink = Utils.isErrorLink(error);
				// The control is registered on the parent, keyed by this activity's name and the
				// source name, not on the activity itself.
				parent.addControl(current.getName(), sourceName, expr,
						errorLink);
				Utils.toEndElement(reader, Constants.QN_CONTROL);
			} catch (Exception ex) {
				// Any failure in the block, including a ParserException, is rewrapped so the
				// message names both the source and the activity.
				throw new ParserException("Invalid control which source is \""
						+ sourceName + "\" of activity \"" + current.getName()
						+ "\": " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Parses an input element of the form
	 * &lt;input name="key" value="..." content-type="text/plain"&gt;
	 * [default value] &lt;/input&gt;
	 */
	protected Input processInput(SpliceFlow flow, SpliceActivity parent,
			QName activityQN, Activity current, XMLStreamReader reader)
			throws Exception {

		Utils.validateInputAttribute(reader);
		String name = reader.getAttributeValue("", Constants.ATTR_NAME);
		String file = reader.getAttributeValue("", Constants.ATTR_FILE);
		String contentType = reader.getAttributeValue("",
				Constants.ATTR_CONTENT_TYPE);
		Expression inputValue = null;
		//if not file input
		if (file == null) {
			String value = reader.getAttributeValue("", Constants.ATTR_VALUE);
			// The value attribute wins over the element text; getElementText fails if the input
			// element contains child elements.
			if (value == null)
				value = reader.getElementText();
			try {
				inputValue = ExpressionParserFactory.instance.getParser(flow)
						.createAttributeExpression(value);
			} catch (Exception ex) {
				throw new ParserException("Invalid input expression \""
						+ value + "\" of activity \"" + current.getName()
						+ "\": " + ex.getMessage(), ex);
			}

		}
		Utils.toEndElement(reader, Constants.QN_INPUT);
		return new Input(name, inputValue,file, contentType);
	}

	/**
	 * Hook for subclasses to parse child elements of the activity.
	 */
	protected void parseBody(SpliceFlow flow, SpliceActivity parent,
			QName activityQN, Activity current, XMLStreamReader reader)
			throws Exception {
	}

	/**
	 * Do some finalization work
	 */
	public void completeParsing(SpliceFlow flow, SpliceActivity parent,
			QName activityQN, Activity current, XMLStreamReader reader)
			throws ParserException {
		if (current == null)
			throw new ParserException(
					"current activity can't be null!");

		boolean doValidation = (Boolean) GlobalContext.zget(
				"/request/flow/validation", Boolean.TRUE);
		if (doValidation) {
			// If validate returns false, the activity is simply not added to the flow, and no
			// exception is raised here.
			if (validate(current, activityQN))
				flow.addActivity(parent, current);
		} else {
			flow.addActivity(parent, current);
		}
	}

	/**
	 * Validate the activity
	 */
	protected boolean validate(Activity current, QName activityType) {
		return Utils.validateInputs(current, activityType);
	}
}
