/*
 * Converts a SpliceFlow model into nested maps and lists that the JSON serializer writes; the
 * conversion is one-way and toObject throws. toJson builds a map holding the language, name,
 * variables, the root's activities, its connections and its namespace prefixes, and wraps it under
 * a "flow" key. activitiesToJSON recurses into composite delegates whose inner container is a
 * SpliceActivity and adds copies or choices by type string. Links are emitted twice: once per
 * activity as "sources", holding control links only, and once flattened into "connections",
 * holding every link.
 */
package zero.assemble.flow.splice;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.activity.AssignActivity;
import zero.assemble.flow.core.activity.CompositeActivity;
import zero.assemble.flow.core.activity.CompositeActivityDelegate;
import zero.assemble.flow.expression.GroovyExpression;
import zero.assemble.flow.util.AttributeUtils;
import zero.assemble.flow.util.FlowNamespaceContext;
import zero.json.Serializer;
import zero.json.converters.Converter;

public class SpliceFlowConverter implements Converter {

	public void write(Object obj,Map<Object,String> refs,String fqn,Serializer jsonSerializer) 
	 throws IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException, IOException {
	    // Serialization goes through toJson, so the serializer only ever sees maps, lists and
	    // their values.
	    jsonSerializer.write(toJson(obj), refs, fqn);
	}

	public Map<String, Object> toJson(Object obj) {
		Map<String, Object> flowJson = new HashMap<String, Object>();
		SpliceFlow spliceflow =(SpliceFlow)obj;
		// Assumes the flow root is a SpliceActivity; its direct children become the top-level
		// activities.
		List<Activity> acts = ((SpliceActivity)spliceflow.getRoot()).getChildren();
		if(spliceflow.getExpressionLanguage() != null){
			flowJson.put("expressionLanguage", spliceflow.getExpressionLanguage());
		}
		flowJson.put("name", spliceflow.getName());
		List<Object> variables= variableTOJSON(spliceflow);
		flowJson.put("variables", variables);

		SpliceActivity spliceActivity = (SpliceActivity) spliceflow.getRoot();
		List<Object> activities= activitiesToJSON(spliceActivity, acts);
		flowJson.put("activities", activities);

		List<Object> connections = generateLinks(spliceActivity);
		flowJson.put("connections", connections);
		
		// Namespaces are keyed by prefix, with each prefix resolved through the flow's namespace
		// context.
		Map<String,Object> namespaces = new HashMap<String, Object>();
		Iterator iter = ((FlowNamespaceContext)spliceflow.getNamespaceContext()).getPrefixes();
		while (iter.hasNext()) {
			String prefix = (String)iter.next();
			if (prefix != ""&& prefix != "xml" && prefix != "xmlns") {
				String namespaceURI = spliceflow.getNamespaceContext().getNamespaceURI(prefix);
				namespaces.put(prefix, namespaceURI);
			}
		}
		flowJson.put("namespaces", namespaces);
		// The result has the shape {"flow": {...}}.
		Map<String, Object> spliceJson = new HashMap<String, Object>();
		spliceJson.put("flow", flowJson);
		return spliceJson;
	}

	/**
	 * Each activity becomes a map with type, name, properties, inputs and, when it has links,
	 * sources; nested activities and connections are added only for composite delegates whose
	 * inner composite is a SpliceActivity.
	 */
	private List<Object> activitiesToJSON(SpliceActivity spliceActivity,List<Activity> acts) {
		List<Object> activities = new ArrayList<Object>();
		for (Activity activity : acts) {
			Map<String, Object> activityJson = new HashMap<String, Object>();
			activityJson.put("type", activity.getType());
			activityJson.put("name", activity.getName());
			List<Object> attrs = attributesToJSON(activity);
			activityJson.put("properties", attrs);
			List<Object> inputs =inputsToJSON(spliceActivity,activity);
			if(inputs != null){
				activityJson.put("inputs", inputs);
			}
			sourceToJSON(spliceActivity,activity.getName(), activityJson);
			if (activity instanceof CompositeActivityDelegate) {
				List<Activity> innerActs = ((CompositeActivityDelegate) activity).getChildren();
				CompositeActivity innerActivity = ((CompositeActivityDelegate) activity).getInnerCompositeActivity();
				if (innerActivity instanceof SpliceActivity) {
					// The recursive call uses the inner SpliceActivity, so sources and input links
					// resolve against the nested container's link map rather than the outer one.
					List<Object> innerActsJson = activitiesToJSON(
						(SpliceActivity) innerActivity, innerActs);
					activityJson.put("activities", innerActsJson);
					activityJson.put("connections", generateLinks((SpliceActivity)innerActivity));
				}
			}
			// The type string decides the cast, so an activity reporting "assign" must be an
			// AssignActivity.
			if (activity.getType().equals("assign")) {
				List<AssignActivity.Copy> copylist = ((AssignActivity) activity).getCopy();
				List<Object> copies = new ArrayList<Object>(copylist.size());
				for (AssignActivity.Copy copy : copylist) {
					Map<String, Object> copyJson = new HashMap<String, Object>();
					copyJson.put("to", copy.getTo());
					copyJson.put("from", copy.getFrom());
					copies.add(copyJson);
				}
				activityJson.put("copies", copies);
			}

			if (activity.getType().equals("pick")) {
				List<Object> choices = new ArrayList<Object>();
				// Choices come from the map's values, so their order follows that map's iteration
				// order.
				List<PickActivity.Choice> choicelist = new ArrayList<PickActivity.Choice>();
				choicelist.addAll(((PickActivity) activity).getChoices().values());
				for (PickActivity.Choice choice : choicelist) {
					Map<String, Object> choiceJson = new HashMap<String, Object>();
					choiceJson.put("name", choice.getName());
					if (choice.getOutputVariable() != null) {
						choiceJson.put("outputVariable", choice.getOutputVariable());
					}
					// Only the first non-null of url, for and until is written.
					if (choice.getUrl() != null) {
						choiceJson.put("url",choice.getUrl());
					} else if (choice.getFor() != null) {
						choiceJson.put("for",choice.getFor());
					} else if (choice.getUntil() != null) {
						choiceJson.put("until",choice.getUntil());
					}
					choices.add(choiceJson);
				}
				activityJson.put("choices", choices);
			}
			activities.add(activityJson);
		}
		return activities;
	}

	private List<Object> variableTOJSON(SpliceFlow spliceflow) {
		List<Object> variables = new ArrayList<Object>();
		for (String varName : spliceflow.getVariables().keySet()) {
			Map<String, Object> variableJson = new HashMap<String, Object>();
			variableJson.put("name", varName);
			// Each variable value must be an Expression; its expression text is written, not its
			// evaluated value.
			variableJson.put("value", ((Expression) spliceflow.getVariables()
					.get(varName)).getExpression());
			variables.add(variableJson);
		}
		return variables;
	}

	@SuppressWarnings("unchecked")
	private void sourceToJSON(SpliceActivity spliceActivity,String activityName,Map<String, Object> actJson) {
		List<SpliceActivity.Link> links = (List<SpliceActivity.Link>) spliceActivity.getLinkMap().get(activityName);
		if (links != null) {
			List<Object> linkArray = new ArrayList<Object>();
			Iterator<SpliceActivity.Link> iterLink = links.iterator();
			while (iterLink.hasNext()) {
				Map<String, Object> linkJson = new HashMap<String, Object>();
				SpliceActivity.Link link = iterLink.next();
				if(link.isErrorLink()){
					linkJson.put("error","yes");
				}else{
					linkJson.put("error","no");
				}
				if(!link.isDataLink()){
					linkJson.put("source", link.getSource());
					if (link.getExpr() != null) {
						linkJson.put("transitionCondition",link.getExpr().getExpression());
					}
					linkArray.add(linkJson);
				}
			}
			actJson.put("sources", linkArray);
		}
	}

	private List<Object> attributesToJSON(Activity activity) {
		List<Object> attrs = new ArrayList<Object>();
		Map<String, Object> attributes = AttributeUtils.getAttributes(activity);
		for (String attr : attributes.keySet()) {
			// An outputVariable equal to the activity's own name is omitted, and that attribute
			// value must be a String.
			if (attr.equals("outputVariable")&& ((String) attributes.get(attr)).equals(activity.getName())) {
				continue;
			}
			Map<String, Object> attrJson = new HashMap<String, Object>();
			attrJson.put("name", attr);
			Object value = attributes.get(attr);
			// Groovy expressions are written as their source text; other values are written as
			// they are.
			if (value instanceof GroovyExpression) {
				attrJson.put("value",((GroovyExpression) value).getExpression());
			} else {
				attrJson.put("value", value);
			}
			attrs.add(attrJson);
		}
		return attrs;
	}

	/**
	 * Only ActivityWithInput activities produce entries; any other activity gets an empty list,
	 * which is still written as "inputs".
	 */
	private List<Object> inputsToJSON(SpliceActivity  spliceActivity,Activity activity) {
		List<Object> inputs = new ArrayList<Object>();
		if (activity instanceof ActivityWithInput) {
			List<Input> actInputs = ((ActivityWithInput) activity).getInputs();
			Iterator<Input> iter = actInputs.iterator();
			while (iter.hasNext()) {
				Input in = iter.next();
				Map<String, Object> inputJson = new HashMap<String, Object>();
				if (in.getName() != null) {
					inputJson.put("name", in.getName());
				}
				if (in.getValue() != null) {
					String value =convertInputAsALink(spliceActivity,activity,in.getValue().getExpression());
					inputJson.put("value", value);
				}
				if (in.getFile() != null) {
					inputJson.put("file", in.getFile());
				}
				if (in.getContentType() != null) {
					inputJson.put("content-type", in.getContentType());
				}
				inputs.add(inputJson);
			}
		}
		return inputs;
	}

	/**
	 * Replaces an input value that names a data or error link's source with that source. For
	 * example, with a link from "fetch", both "fetch" and "fetch_Exception" become "fetch"; the
	 * first matching link wins and control links are ignored.
	 */
	private String convertInputAsALink(SpliceActivity  spliceActivity,Activity activity,String inputValue) {
		String value = inputValue;
		Map<String, List<SpliceActivity.Link>> linkMap = spliceActivity.getLinkMap();
		List<SpliceActivity.Link> links = linkMap.get(activity.getName());
		if(links != null){
			for(SpliceActivity.Link l : links){
				String dataOutput = l.getSource();
				String errorOutput = l.getSource().concat("_Exception");
				if((l.isDataLink() || l.isErrorLink()) && ( inputValue.equals(dataOutput)|| inputValue.equals(errorOutput))){
					value = l.getSource();
					break;
				}
			}
		}
		return value;
	}

	public Object toObject(Object json) {
		throw new UnsupportedOperationException(
				"Do not support the convertion from JSON model to in-memory model");
	}

	/**
	 * Flattens the link map into one list; order follows the map's key iteration and each list's
	 * order.
	 */
	private List<Object> generateLinks(SpliceActivity spliceActivity) {
		List<Object> connections = new ArrayList<Object>();
		Map<String, List<SpliceActivity.Link>> linkMap = spliceActivity.getLinkMap();
		for (String activityName : linkMap.keySet()) {
			List<SpliceActivity.Link> linkList = linkMap.get(activityName);
			for (SpliceActivity.Link link : linkList) {
				connections.add(this.generateLink(activityName, link));
			}
		}
		return connections;
	}

	@SuppressWarnings("rawtypes")
	private Map generateLink(String activity, SpliceActivity.Link link) {
		Map<String, Object> linkJSON = new HashMap<String, Object>();
		linkJSON.put("container", "");
		linkJSON.put("sourceStep", activity);
		linkJSON.put("targetStep", link.getSource());
		linkJSON.put("isDataLink", link.isDataLink());
		return linkJSON;
	}
}
