package zero.network.external.channel.framework;

/** Whether a chain accepts connections (INBOUND) or makes them (OUTBOUND). */
public enum FlowType {
	/**
	 * Only INBOUND chains can be started; OUTBOUND chains give connection factories.
	 */
	INBOUND, OUTBOUND
}
