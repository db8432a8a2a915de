package zero.cli.tasks;

import java.util.List;

import zero.cli.tasks.repo.management.Dependency;

/**
 * Exception thrown when a dependency can not find its artifact(s)
 */
public class ArtifactsNotFoundException extends Exception  {

	/** List of unresolved artifacts */
	private List<Dependency> dependencies;
	
	/** Serial */
	private static final long serialVersionUID = -6927018890948072300L;

	
	/** Create an unidentified exception */
	public ArtifactsNotFoundException() {
		
	}
	
    /**
     * Constructor a new exception while wrapping the causing exception.
     */
    public ArtifactsNotFoundException(Throwable t)
    {
        // The dependency list stays null for this and every constructor except the two that take a
        // list.
        super(t);
    }

    /**
     * Constructor a new exception while wrapping the causing exception
     *
     * @param deps      the dependencies with unresolved artifacts
     * @param t   the exception causing this new exception to be thrown
     */
    public ArtifactsNotFoundException(List<Dependency> deps, Throwable t)
    {
        // The cause is kept, and the list is stored as passed, without a copy.
        super(t);
        dependencies = deps;
    }
    
    /**
     * Constructor the new exception while wrapping the causing exception.
     *
     * @param message     the message for the exception
     * @param t     the exception causing this new exception to be thrown
     */
    protected ArtifactsNotFoundException(String message, Throwable t)
    {
        // These message constructors are protected, so outside code can set a message only through
        // a subclass.
        super(message, t);
    }

    /**
     * Constructor a new exception without wrapping a causing exception.
     *
     * @param message     the message for the exception
     */
    protected ArtifactsNotFoundException(String message)
    {
        super(message);
    }

	/**
	 * Create an exception from a list of dependencies
	 * @param deps List of unresolved dependencies 
	 */
	public ArtifactsNotFoundException(List<Dependency> deps) {
		// No message or cause is set here, so getMessage returns null and callers must read
		// getDependencies.
		dependencies = deps;
	}

	/**
	 * @return the dependencies
	 */
	public List<Dependency> getDependencies() {
		// This may return null when the exception was built without a list.
		return dependencies;
	}

	/**
	 * @param dependencies the dependencies to set
	 */
	public void setDependencies(List<Dependency> dependencies) {
		// Replaces the stored list, so the unresolved set can be changed after construction.
		this.dependencies = dependencies;
	}
    
}
