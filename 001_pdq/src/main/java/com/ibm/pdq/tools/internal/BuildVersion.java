/*
 * Build identification constants for the tools package, holding the same values as the runtime
 * package's constants.
 */
package com.ibm.pdq.tools.internal;

public interface BuildVersion
{
	public static final String copyrightNotice = "\u00a9 Copyright Northwind Software 2006, 2007";
	public static final int majorVersion = 1;
	public static final int minorVersion = 2;
	public static final int buildNumber = 12;
	/**
	 * Must equal the three numeric fields above joined by dots.
	 */
	public static final String version = "1.2.12";
	public static final String[] compatibleJREVersions = new String[] { "1.5", "1.6" };
}
