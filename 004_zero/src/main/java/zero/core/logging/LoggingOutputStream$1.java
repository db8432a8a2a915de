/*
 * Declares an empty package-private class with no members.
 */
package zero.core.logging;

class LoggingOutputStream$1
{
}
