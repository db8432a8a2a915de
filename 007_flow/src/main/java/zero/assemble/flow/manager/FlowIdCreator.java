package zero.assemble.flow.manager;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Create flow ID strings. Whenever you need a new flow ID to start a new flow
 * instance, call {@link #getSequencialFlowId()}. If same flow ID is going to
 * be reused, always assign the returned flow ID to a local variable, and reuse
 * the variable as needed in the code block for readability and performance.
 */
public class FlowIdCreator {
	/**
	 * The static instance of {@link FlowIdCreator}.
	 */
	public static final FlowIdCreator instance = new FlowIdCreator();
	
	/**
	 * The prefix of all flow IDs, starts with "id".
	 */
	public static final String PREFIX_ID = "id";
	
	/**
	 * Because matches() must cover the whole string, the ID needs "id", two lowercase hex digits,
	 * and at least one more character.
	 */
	private static final String ID_REGEXP = PREFIX_ID + "[a-f0-9]{2}.+";
	private static final Pattern pattern = Pattern.compile(ID_REGEXP);
	
	/**
	 * Returns whether it is a flow ID string: the prefix "id" followed by a
	 * two-char hex sequence and at least one more character.
	 * @param id
	 * @return <code>true</code> if it is a flow ID string, <code>false</code>
	 * otherwise.
	 */
	public static boolean match(String id) {
		return pattern.matcher(id).matches();
	}
	
	private AtomicInteger counter = new AtomicInteger();
	
	private FlowIdCreator() {}
	
	/**
	 * Create a global unique ID for a flow instance. This method will 
	 * return a different value every time when it is called.
	 * 
	 * <p>Always assign the returned ID to a local variable, and reuse
	 * the variable as needed in the code block for readability and performance.
	 * 
	 * @return A random UUID string.
	 */
	private String getFlowId() {
	    return UUID.randomUUID().toString(); 
	}
	
	/**
	 * Generates a flow id which is consisted of:
	 * <table>
	 *   <tr><td> prefix </td><td> A fixed char "id" </td></tr>
	 *   <tr><td> sequence </td><td> A two-char hex string that starts from "00" and rolls over after "fe"</td></tr>
	 *   <tr><td> flow id </td><td> The described flow id.</td></tr>
	 * </table>
	 * 
	 * @return flowId
	 */
	public String getSequencialFlowId(){
		String flowId;
		// The sequence is printed in hex and padded to two characters: 5 becomes "05" and 254
		// becomes "fe". A result looks like "id05" followed by a random UUID.
		String suffix = Integer.toHexString(generateSequencialPrefix());
		
		if (suffix.length() == 1) {
			suffix = "0" + suffix;
		}
		
		// The two-digit sequence comes before the UUID, so IDs from one cycle sort in creation
		// order as strings.
		flowId = PREFIX_ID + suffix + getFlowId();
		return flowId;
	}
	
	/**
	 * @return The new generated flow id prefix.
	 */
	private Integer generateSequencialPrefix(){
		// The counter resets to 0 once it reaches 255, so sequential calls cycle through 0 to 254
		// ("00" to "fe").
		counter.compareAndSet(255, 0);
		return counter.getAndIncrement();
	}
	
}
