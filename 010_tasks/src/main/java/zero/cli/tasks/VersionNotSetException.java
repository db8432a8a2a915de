/*
 * Takes no arguments: its message always comes from Messages under the Zero_VERSION_NOT_SET key.
 */
package zero.cli.tasks;

public class VersionNotSetException extends CliException {
	private static final long serialVersionUID = 4105236817403382851L;

	/**
	 * Uses the localized "Zero.versionNotFound" message.
	 */
	public VersionNotSetException() {
		super(Messages.getString(Messages.Zero_VERSION_NOT_SET));
	}
}
