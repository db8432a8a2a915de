/*
 * Holds one parsed filter rule: the constructor turns raw strings from a rule map into upper-cased
 * text and integer codes, and the getters expose them read-only. BaseFilter compares these
 * upper-cased fields with upper-cased attribute names and values, and treats an empty tag,
 * attribute or value as matching anything.
 */
package com.ibm.trl.acf.impl.html.basefilter;

class Rule{

	private final static String CRITERION_EQUALS="equals";
	private final static String CRITERION_STARTS_WITH="starts-with";
	private final static String CRITERION_CONTAINS="contains";

	final static int INT_CRITERION_EQUALS=1;
	final static int INT_CRITERION_STARTS_WITH=2;
	final static int INT_CRITERION_CONTAINS=3;

	private final static String ACTION_REMOVE_TAG="remove-tag";
	private final static String ACTION_REMOVE_ATTRIBUTE_VALUE="remove-attribute-value";
	final static int INT_ACTION_REMOVE_TAG=1;
	final static int INT_ACTION_REMOVE_ATTRIBUTE_VALUE=2;
	
	private String tag;
	private String attribute;
	private int attributeCriterion;
	private String value;
	private int valueCriterion;
	private int action;
	
	/**
	 * Null fields become empty strings before upper-casing, so the getters never return null; for
	 * example, a rule with tag "script" and no attribute yields tag "SCRIPT" and attribute "".
	 */
	public Rule(String tag, String attribute, String attributeCriterion, String value, String valueCriterion, String action){
		this.tag=checkNull(tag).toUpperCase();
		this.attribute=checkNull(attribute).toUpperCase();
		this.attributeCriterion=checkCriterion(attributeCriterion);
		this.value=checkNull(value).toUpperCase();
		this.valueCriterion=checkCriterion(valueCriterion);
		this.action=checkAction(action);
	}

	private final static String checkNull(String str){
		if(str==null){
			return "";
		}else
			return str;
	}

	private final static int checkCriterion(String str){
		if(str!=null){
			if(CRITERION_EQUALS.equals(str)){
				return INT_CRITERION_EQUALS;
			}else if(CRITERION_STARTS_WITH.equals(str)){
				return INT_CRITERION_STARTS_WITH;
			}else if(CRITERION_CONTAINS.equals(str)){
				return INT_CRITERION_CONTAINS;
			}
		}
		// A null or unrecognized criterion yields 0, which BaseFilter's compare handles as a
		// case-insensitive equality check.
		return 0;
	}

	private final static int checkAction(String str){
		if(str!=null){
			if(ACTION_REMOVE_TAG.equals(str)){
				return INT_ACTION_REMOVE_TAG;
			}else if(ACTION_REMOVE_ATTRIBUTE_VALUE.equals(str)){
				return INT_ACTION_REMOVE_ATTRIBUTE_VALUE;
			}
		}
		// A null or unrecognized action yields 0, which matches neither action constant, so
		// BaseFilter skips the rule.
		return 0;
	}


	/**
	 * @return the attribute
	 */
	public String getAttribute() {
		return attribute;
	}
	/**
	 * @return the attributeCriterion
	 */
	public int getAttributeCriterion() {
		return attributeCriterion;
	}
	/**
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @return the valueCriterion
	 */
	public int getValueCriterion() {
		return valueCriterion;
	}
	/**
	 * @return the action
	 */
	public int getAction() {
		return action;
	}

}
