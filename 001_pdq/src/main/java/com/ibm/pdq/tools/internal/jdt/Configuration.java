package com.ibm.pdq.tools.internal.jdt;

import com.ibm.pdq.tools.DataPropertyInfo;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class records all the generation properties and the corresponding 
 * property setters used to set them.
 */
public class Configuration {
	private static final String copyrightNotice = "\u00a9 Copyright Example Corp. 2006, 2007";
	
	/**
	 * The keys are the generation property names, and each maps to the setter that handles it. The
	 * static block below fills the map when the class is loaded, before any lookup.
	 */
	public static Hashtable<String, PropertySetter> propertySetterCache_ = new Hashtable<String, PropertySetter>();

	static {
		loadPropertySetters();
	}
	
	/**
	 * Instantiate all property setters
	 */
	private static void loadPropertySetters() {
		propertySetterCache_.put("url", new SetPropertyUrl());
		propertySetterCache_.put("driverName", new SetPropertyDriverName());
		propertySetterCache_.put("rootPath", new SetPropertyRootPath());
		propertySetterCache_.put("user", new SetPropertyUser());
		propertySetterCache_.put("password", new SetPropertyPassword());
		propertySetterCache_.put("xmlFile", new SetPropertyXmlFile());
		propertySetterCache_.put("collection", new SetPropertyForCollection());
		propertySetterCache_.put("rootPkgName", new SetPropertyForRootPkgName());
	}
	
	/**
	 * @return Returns All the configuration information for the various generation 
	 * parameters, sorted by property name.
	 */
	public static DataPropertyInfo[] getDataPropertyInfo() {
		// Copying the keys into a TreeSet gives the documented sort in case-sensitive String
		// order: collection, driverName, password, rootPath, rootPkgName, url, user, xmlFile.
		TreeSet<String> propertyList = new TreeSet<String>(propertySetterCache_.keySet());
		// The array is sized from the key snapshot, so it has exactly one slot per registered
		// setter.
		DataPropertyInfoImpl[] propertyInfo = new DataPropertyInfoImpl[propertyList.size()];
		
		int x = 0;
		Iterator<String> propertyListIter = propertyList.iterator();
		while (propertyListIter.hasNext()) {
			String propertyName = propertyListIter.next();
			propertyInfo[x] = propertySetterCache_.get(propertyName).getDataPropertyInfo();
			x++;
		}
		return propertyInfo;
	}
}
