/*
 * Enumerates three kinds of value: text, numbers and date-times.
 */
package zero.assemble.flow.feed.utils;

public enum ValueType {
	STRING,
	NUMBER,
	DATETIME
}
