/*
 * Holds one attribute's fields, filled from one of three sources. Only the map constructor sets
 * uri, so attributes built from a Parameter or a bare name have a null uri.
 */
package zero.assemble.flow.metadata;

import java.util.Map;

import zero.assemble.flow.metadata.fom.Parameter;

/**
 * An attribute an activity type accepts: from a service description's parameter, a URI template
 * parameter or the activity metadata of the configuration.
 */
public class Attribute extends ElementWithTags
{
	private static final long serialVersionUID = 1L;

	private String name;

	private String description;

	private String type;

	private String defaultValue;

	private String config;

	private String uri;

	private boolean required;

	public Attribute(String name)
	{
		this.name = name;
	}

	public Attribute(Parameter param)
	{
		super(param);
		name = param.getName();
		description = param.getDescription();
		type = param.getType();
		defaultValue = param.getDefaultValue();
		config = param.getConfig();
		required = param.isRequired();
	}

	public Attribute(Map<String, Object> attr)
	{
		super(attr);
		name = (String) attr.get("name");
		description = (String) attr.get("description");
		type = (String) attr.get("type");
		Object value = attr.get("defaultValue");
		// Any value is turned into text, so a number 5 becomes "5". The other entries are cast to
		// String and throw ClassCastException if the map holds another type.
		defaultValue = value == null ? null : value.toString();
		config = (String) attr.get("config");
		uri = (String) attr.get("uri");
		Object req = attr.get("required");
		// A Boolean is taken as it is; anything else goes through parseBoolean, so "TRUE" gives
		// true, while a missing entry becomes "null" and gives false.
		required = req instanceof Boolean ? (Boolean) req : Boolean.parseBoolean(String.valueOf(req));
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getType()
	{
		return type;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public String getConfig()
	{
		return config;
	}

	public String getUri()
	{
		return uri;
	}

	public boolean isRequired()
	{
		return required;
	}

	public void setRequired(boolean required)
	{
		this.required = required;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
