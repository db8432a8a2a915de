/*
 * Wraps a parameter extension element and maps each property to an unqualified attribute on it, so
 * getters give null for an absent attribute and setters edit the element in place.
 */
package zero.assemble.flow.metadata.fom;

import org.apache.abdera.model.Element;

public class Parameter extends ElementWithTags {
	private static final String CONFIG = "config";
	private static final String REQUIRED = "required";
	private static final String DEFAULT_VALUE = "defaultValue";
	private static final String DESCRIPTION = "description";
	private static final String NAME = "name";
	private static final String TYPE = "type";
	
	public Parameter(Element internal) {
		super(internal);
	}

	public String getName() {
		return getAttributeValue(NAME);
	}
	
	public void setName(String name) {
		this.setAttributeValue(NAME, name);
	}
	
	public String getDescription() {
		return this.getAttributeValue(DESCRIPTION);
	}
	
	public void setDescription(String description) {
		this.setAttributeValue(DESCRIPTION, description);
	}
	
	public String getDefaultValue() {
		return this.getAttributeValue(DEFAULT_VALUE);
	}
	
	public void setDefaultValue(String value) {
		this.setAttributeValue(DEFAULT_VALUE, value);
	}
	
	public boolean isRequired() {
		String required = this.getAttributeValue(REQUIRED);
		// A missing required attribute counts as true, while a present value other than a
		// case-insensitive "true", such as "yes", parses as false.
		return (required == null) ? true : Boolean.parseBoolean(required);
	}
	
	public void setRequired(boolean required) {
		// The flag is stored as the text true or false, which isRequired reads back.
		this.setAttributeValue(REQUIRED, ((Boolean) required).toString());
	}
	
	public String getConfig() {
		return this.getAttributeValue(CONFIG);
	}
	
	public void setConfig(String config) {
		this.setAttributeValue(CONFIG, config);
	}
	
	public String getType() {
		return this.getAttributeValue(TYPE);
	}
	
	public void setType(String type) {
		this.setAttributeValue(TYPE, type);
	}
	
}
