/*
 * Enumerates three resolver kinds as constants: zero, maven and file.
 */
package zero.cli.tasks.commands;

public enum ResolverType {
	/**
	 * Lowercase constants make valueOf() and name() match these exact lowercase spellings.
	 */
	zero, maven, file
}
