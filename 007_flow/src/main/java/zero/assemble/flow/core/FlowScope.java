package zero.assemble.flow.core;

/**
 * Where the instances of a flow are kept.
 */
public enum FlowScope
{
	/**
	 * Each value names a different place where a flow's instances are kept.
	 */
	APP, USER, REQUEST
}
