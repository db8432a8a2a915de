package com.ibm.pdq.tools.internal.jdt;

import com.ibm.pdq.tools.DataPropertyInfo;

/**
 * This class contains configuration information for a generation parameter.
 */
public class DataPropertyInfoImpl implements DataPropertyInfo {
	private static final String copyrightNotice = "\u00a9 Copyright Example Corp. 2006, 2007";
	
	/**
	 * The fields map one to one onto the DataPropertyInfo accessors. Several flags have getters
	 * but no setters, so they can only be set through the full constructor.
	 */
	private String propertyName_;
	private String [] choices_;
	private String [] disallowedPropIDsWhenThisPropertyIsSet_; // Properties that may not be set together with this one.
	private String [] requiredPropIDsWhenThisPropertyIsSet_; // Properties that must be set together with this one.
	private String description_;
	private boolean required_;
	private boolean fileName_;
	private boolean path_;
	private boolean multipleChoice_;
	private boolean mutuallyExclusiveWithConnection_;
	private boolean relatedToStaticBind_;
	private boolean uniqueByFile_;
	private String defaultValue_;
	private Class propertyValueClass_;
	
	/**
	 * Apart from the value class, every field keeps its Java default: null references and false
	 * flags.
	 */
	public DataPropertyInfoImpl() {
		propertyValueClass_ = String.class; // default the value to string. Explicitly set it for non string properties.
	}
	
	/**
	 * Arguments are positional and many share a type, so order matters. Note that defaultValue
	 * comes between path and multipleChoice, which is not the field order. Arrays are stored as
	 * given, not copied.
	 */
	public DataPropertyInfoImpl (String propertyName, String[] choices, String[] disallowedPropIDsWhenThisPropertyIsSet, String[] requiredPropIDsWhenThisPropertyIsSet,
			String description, boolean required, boolean fileName, boolean path, String defaultValue, boolean multipleChoice, boolean mutuallyExclusiveWithConnection, 
			boolean relatedToStaticBind, boolean uniqueByFile, Class propertyValueClass) {
		this.propertyName_ = propertyName;
		this.choices_ = choices;
		this.disallowedPropIDsWhenThisPropertyIsSet_ = disallowedPropIDsWhenThisPropertyIsSet;
		this.requiredPropIDsWhenThisPropertyIsSet_ = requiredPropIDsWhenThisPropertyIsSet;
		this.description_ = description;
		this.required_ = required;
		this.fileName_ = fileName;
		this.path_ = path;
		this.defaultValue_ = defaultValue;
		this.multipleChoice_ = multipleChoice;
		this.mutuallyExclusiveWithConnection_ = mutuallyExclusiveWithConnection;
		this.relatedToStaticBind_ = relatedToStaticBind;
		this.uniqueByFile_ = uniqueByFile;
		this.propertyValueClass_ = propertyValueClass;
	}
	
	/**
	 * This builds a new instance with the same field values. The array fields are shared with the
	 * original, so changing an element through either object is visible in both. The setters
	 * replace whole arrays and do not affect the other instance.
	 */
	public DataPropertyInfoImpl dumpDataPropertyInfoImpl() {
		return new DataPropertyInfoImpl( this.propertyName_,  this.choices_,  this.disallowedPropIDsWhenThisPropertyIsSet_,  
				this.requiredPropIDsWhenThisPropertyIsSet_,  this.description_,  this.required_,  this.fileName_,
				this.path_,  this.defaultValue_,  this.multipleChoice_,  this.mutuallyExclusiveWithConnection_,
				this.relatedToStaticBind_,  this.uniqueByFile_,  this.propertyValueClass_);
	}
	
	/**
	 * Returns the version of this interface. 
	 * @see com.ibm.pdq.tools.DataPropertyInfo#getVersion
	 */
	public int getVersion()
	{
		// This is a fixed interface version, and it does not change with the property data.
		return 1;
	}
	
	/**
	 * Returns an array value for the possible values for this property. For example, the valid user option options. This can be null.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#getChoices
	 */
	public String[] getChoices() {
		// The stored array itself is returned, so element changes made by the caller alter this
		// property's choices.
		return choices_;
	}

	/**
	 * Sets an array value for the possible values for this property.
	 */
	public void setChoices(String[] choices) {
		this.choices_ = choices;
	}
	
	/**
	 * Returns a default value for this which can be null in that the property is not set.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#getDefaultValue
	 */
	public String getDefaultValue() {
		return defaultValue_;
	}

	/**
	 * Sets a default value for this property which can be null.
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue_ = defaultValue;
	}

	/**
	 * Returns a textual description of this property.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#getDescription()
	 */
	public String getDescription() {
		return description_;
	}

	/**
	 * Sets a textual description of this property.
	 */
	public void setDescription(String description) {
		this.description_ = description;
	}

	/**
	 * Returns 'true' if the property is a file name.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#isFileName
	 */
	public boolean isFileName() {
		return fileName_;
	}

	/**
	 * Sets the property as a file name.
	 */
	public void setFileName(boolean fileName) {
		this.fileName_ = fileName;
	}

	/**
	 * Returns 'true' if the property is a file path.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#isPath
	 */
	public boolean isPath() {
		return path_;
	}

	/**
	 * Sets the property as a file path.
	 */
	public void setPath(boolean path) {
		this.path_ = path;
	}

	/**
	 * Ruturns property name.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#getPropertyName
	 */
	public String getPropertyName() {
		return propertyName_;
	}

	/**
	 * Sets property name.
	 */
	public void setPropertyName(String propertyName) {
		this.propertyName_ = propertyName;
	}

	/**
	 * Returns 'true' if the property is required for generation.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#isRequired
	 */
	public boolean isRequired() {
		return required_;
	}

	/**
	 * Sets the required property.
	 */
	public void setRequired(boolean required) {
		this.required_ = required;
	}

	/**
	 * Returns if the property is a multiple choice parameter.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#isMultipleChoice()
	 */
	public boolean isMultipleChoice() {
		return multipleChoice_;
	}
	
	/**
	 * Returns if the property is mutually exclusive to specifying a connection parameter.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#isMutuallyExclusiveWithConnection()
	 */
	public boolean isMutuallyExclusiveWithConnection() {
		return mutuallyExclusiveWithConnection_;
	}

	/**
	 * Returns if the property indicates a static SQL client.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#isRelatedToStaticBind()
	 */
	public boolean isRelatedToStaticBind() {
		return relatedToStaticBind_;
	}
	
	/**
	 * Returns if the property is unique by file.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#isUniqueByFile()
	 */
	public boolean isUniqueByFile() {
		return uniqueByFile_;
	}
	
	/**
	 * Sets this property as a multiple choice parameter.
	 */
	public void setMultipleChoice(boolean multiChoice) {
		this.multipleChoice_ = multiChoice;
	}
	
	/**
	 * Returns the property IDs which are not be used when this property exists.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#getDisallowedPropIDsWhenThisPropertyIsSet()
	 */
	public String [] getDisallowedPropIDsWhenThisPropertyIsSet() {
		return disallowedPropIDsWhenThisPropertyIsSet_;
	}

	/**
	 * Sets the property IDs which are not be used when this property exists.
	 */
	public void setDisallowedPropIDsWhenThisPropertyIsSet(String [] disallowedPropIDsWhenThisPropertyIsSet) {
		this.disallowedPropIDsWhenThisPropertyIsSet_ = disallowedPropIDsWhenThisPropertyIsSet;
	}
	
	/**
	 * Returns the class of the property value.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#getPropertyValueClass()
	 */
	public Class getPropertyValueClass() {
		return propertyValueClass_;
	}

	/**
	 * Sets property value class. 
	 */
	public void setPropertyValueClass(Class propertyValueClass) {
		this.propertyValueClass_ = propertyValueClass;
	}
	
	/**
	 * Returns the property IDs which are required when this property exists.
	 * @see com.ibm.pdq.tools.DataPropertyInfo#getRequiredPropIDsWhenThisPropertyIsSet()
	 */
	public String [] getRequiredPropIDsWhenThisPropertyIsSet() {
		return requiredPropIDsWhenThisPropertyIsSet_;
	}

	/**
	 * Sets the property IDs which are required when this property exists.
	 */
	public void setRequiredPropIDsWhenThisPropertyIsSet(String [] requiredPropIDsWhenThisPropertyIsSet) {
		this.requiredPropIDsWhenThisPropertyIsSet_ = requiredPropIDsWhenThisPropertyIsSet;
	}
	
	/**
	 * This formats an array for toString. A null array gives "{null}", and {"a", "b"} gives "{a,
	 * b}". Null elements appear as "null".
	 */
	private String displayStringArray(String [] array) {
		if (array == null) {
			return "{null}";
		}
		
		//iterate concatenating all values
		StringBuilder sb = new StringBuilder();
		for (int index = 0; index < array.length; index++) {
			if (index == 0) {
				sb.append("{");
				sb.append(array[0]);
			} else {
				sb.append(", ");
				sb.append(array[index]);
			}
		}
		sb.append("}");
      	return sb.toString();		
	}
	
	@Override
	public String toString() {
		// Array fields go through displayStringArray, so a null array prints as "{null}" instead
		// of failing or printing an array identity.
		return new String ("PropertyName: " + this.propertyName_ + " Description: " + this.description_ +
				" Choices: " + displayStringArray(this.choices_) + 
				" Required Properties: " + displayStringArray(this.requiredPropIDsWhenThisPropertyIsSet_) +
				" Disallowed Properties: " + displayStringArray(this.disallowedPropIDsWhenThisPropertyIsSet_) +
				"isMultiChoice: " + this.multipleChoice_ +
		        " Required: " + this.required_ + 
		        " isFileName: " + this.fileName_ +
		        " isPath: " + this.path_ +
		        " DefaultValue: " + this.defaultValue_);
	}
}
