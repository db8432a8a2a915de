package com.ibm.pdq.tools.internal.jdt;

/**
 * A basic property setter parent class. This just handles the storage of the property information for the property
 * class. Each concrete property class sets its property information in its constructor.
 */
public abstract class PropertySetter {

	/**
	 * The property of the setter
	 */
	private DataPropertyInfoImpl propertyInfo_;

	/**
	 * get the property object
	 * 
	 * @return the property object
	 */
	public DataPropertyInfoImpl getDataPropertyInfo() {

		// Null until a subclass constructor calls setDataPropertyInfo.
		return propertyInfo_;
	}

	/**
	 * set the property object
	 * 
	 * @param propertyInfo
	 *            the property object for this setter
	 */
	protected void setDataPropertyInfo(DataPropertyInfoImpl propertyInfo) {

		// Each concrete setter calls this once, from its constructor.
		propertyInfo_ = propertyInfo;
	}
}
