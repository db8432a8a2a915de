/*
 * String constants naming the Windows and Unix operating-system families.
 */
package zero.cli.tasks;

public class OsFamily {
	public static final String FAMILY_WINDOWS = "windows";
	public static final String FAMILY_UNIX = "unix";
}
