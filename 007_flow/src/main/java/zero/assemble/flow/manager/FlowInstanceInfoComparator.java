package zero.assemble.flow.manager;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Utility class to compare a list of {@link FlowInstanceInfo} objects
 * by <i>flow uri + flow id</i>. If the objects do not have the same
 * <i>flow uri</i>, the order from comparing the result of <i>flow uri</i>
 * will be used; otherwise, the order from comparing <i>flow id</i> will be
 * used.
 *
 */
public class FlowInstanceInfoComparator implements Comparator<FlowInstanceInfo>, Serializable {
	private static final long serialVersionUID = -2809806222387549654L;

	@Override
	public int compare(FlowInstanceInfo o1, FlowInstanceInfo o2) {
		// Instances are ordered by flow URI first, then by flow ID. A null URI or ID throws
		// NullPointerException.
		int factor = o1.getFlowUri().compareTo(o2.getFlowUri());
		return (factor == 0)? (o1.getFlowID().compareTo(o2.getFlowID())):factor;
	}

}
