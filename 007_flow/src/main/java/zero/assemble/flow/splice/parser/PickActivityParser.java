/*
 * Builds a PickActivity and treats every child element passed to parseBody as a choice. A choice
 * with url becomes a message choice with its own outputVariable; otherwise it is a timer choice
 * using for or until. Both counters are fields of the parser instance, so they keep growing across
 * every pick element that the same instance parses.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.splice.PickActivity;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;

public class PickActivityParser extends ActivityParser {

	/**
	 * Counts every choice seen, named or not; an unnamed choice gets the current value as an
	 * Integer name, so a named choice followed by an unnamed one gives the second the name 1.
	 */
	private int choiceIndex = 0;
	
	/**
	 * Counts timer choices; validate throws once this exceeds 1.
	 */
	private int timerNumber = 0;
	
	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN,
			String name, XMLStreamReader reader) {
		PickActivity pickActivity = new PickActivity(name);
		String outputVariable = reader.getAttributeValue("", 
				Constants.ATTR_OUTPUT_VARIABLE);
		if (outputVariable == null)
			outputVariable = Utils.getDefaultVariableName(name);
		pickActivity.setOutputVariable(outputVariable);
		return pickActivity;
	}

	@Override
	protected void parseBody(SpliceFlow flow, SpliceActivity parent, QName activityQN,
			Activity current, XMLStreamReader reader) throws Exception {
		super.parseBody(flow, parent,activityQN, current, reader);
	
		// <choice>
		processChoice(flow, (PickActivity) current, reader);
	}

	/**
	 * <choice name="" url=""> 
	 * <choice name="" until=""> 
	 * <choice name="" for="">
	 */
	protected void processChoice(SpliceFlow flow, PickActivity pickActivity,
			XMLStreamReader reader) {
		Object name = reader.getAttributeValue("", Constants.ATTR_NAME);
		if (name == null)
			name = choiceIndex;
		choiceIndex++;

		String outputVariable = reader.getAttributeValue("", 
				Constants.ATTR_OUTPUT_VARIABLE);
		String url = reader.getAttributeValue("", Constants.ATTR_URL);

		if (url == null) {
			// This is the timer based choice
			String _for = reader.getAttributeValue("", Constants.ATTR_FOR);
			String _until = reader.getAttributeValue("", Constants.ATTR_UNTIL);
			// Giving both attributes is rejected, but giving neither is not: addTimeoutChoice then
			// receives two nulls.
			if (_for != null && _until != null)
				throw new ParserException("Illegal attributes: Only 1 attribute can be "
						+ "specified on timer based choice: "
						+ Constants.ATTR_FOR + " or " + Constants.ATTR_UNTIL	+ " in choice " + name);
			pickActivity.addTimeoutChoice(name, _for, _until);
			timerNumber += 1;
		} else {
			// message based choice
			pickActivity.addIncommingMessageChoice(name, url, outputVariable);
		}
	}

	@Override
	public boolean validate(Activity current, QName activityType) {
		boolean result = super.validate(current, activityType);
		// Throws instead of returning false, so completeParsing never drops the activity silently
		// for this reason.
		if (timerNumber > 1){
			result = false;
			throw new ParserException("Only one timer based choice is allowed in <pick>");
		}
		return result;
	}

}
