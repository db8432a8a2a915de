/*
 * Exception that reports artifacts which could not be obtained. The collection constructor builds
 * its own text from a localized heading plus one line per artifact. That text is kept in a private
 * field, which both message getters return in preference to the superclass message.
 */
package zero.cli.tasks;

import java.util.Collection;
import java.util.Iterator;

import org.apache.ivy.core.module.descriptor.Artifact;

public class MissingArtifactException extends CliException {
	
	/**
	 * Set only by the collection constructor, so for the other constructors it stays null and the
	 * getters fall back to the superclass.
	 */
	private String message;

	public MissingArtifactException(Collection<Artifact> missing) {
		message = Messages.getString(Messages.MissingArtifactException_MISSING);

		Iterator<Artifact> iter = missing.iterator();
		while (iter.hasNext()) {
			Artifact artifact = iter.next();
			// Each artifact's toString goes on its own line, so an empty collection leaves only
			// the heading.
			message += '\n' + artifact.toString();
		}
	}
	
	/**
	 * @param t Throwable
	 */
	protected MissingArtifactException(Throwable t) {
		super(Messages.getString(Messages.MissingArtifactException_MISSING, t));
	}

	/**
	 * @param msg message
	 * @param cause cause
	 */
	protected MissingArtifactException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	/**
	 * Constructor 
	 * @param msg message
	 */
	protected MissingArtifactException(String msg) {
		super(msg);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#getLocalizedMessage()
	 */
	@Override
	public String getLocalizedMessage() {
		return message != null ? message : super.getLocalizedMessage();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		return message != null ? message : super.getMessage();
	}
	
	private static final long serialVersionUID = -2871495867220621339L;

}
