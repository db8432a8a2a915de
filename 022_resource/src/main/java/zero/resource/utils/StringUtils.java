/*
 * Small static text helpers for indenting lines and for making sure a directory string ends with
 * the platform file separator.
 */
package zero.resource.utils;

public class StringUtils {

    static String lineSeperator = "\n";
    static String fileSeperator = System.getProperty("file.separator");

	/**
	 * delimiter is a regular expression. Each piece gets numSpaces leading spaces and a trailing
	 * delimiter, and trailing empty pieces are dropped. For example, padLines("a\nb\n", "\n", 2)
	 * gives "  a\n  b\n".
	 */
	public static String padLines (final String str, final String delimiter, final int numSpaces) {
		final String[] lines = str.split(delimiter);
		final StringBuffer s = new StringBuffer();
		final String space = " ";

		for (final String line : lines) {
			for (int i = 0; i < numSpaces; i++) {
				s.append(space);
			}
			s.append(line);
			s.append(delimiter);
		}
		return s.toString();
	}

	public static String getLineSeperator() {
		return lineSeperator;
	}

	/**
	 * Appends the separator only when it is absent, so calling this twice is harmless.
	 */
	public static String sanitizeDirectory (String directory) {
		if (!directory.endsWith(fileSeperator)) {
			directory = directory + fileSeperator;
		}
		return directory;
	}
}
