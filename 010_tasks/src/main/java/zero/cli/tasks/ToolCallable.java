package zero.cli.tasks;

/**
 * An extension run once per resolved or packaged artifact, with its settings in the tools context.
 */
public interface ToolCallable {

	/**
	 * Reads its settings from the given context; failures are raised as CliException.
	 */
	public void invoke(ToolsContext toolsContext) throws CliException;
}
