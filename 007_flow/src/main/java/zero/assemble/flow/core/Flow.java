package zero.assemble.flow.core;

import java.io.Serializable;

/**
 * A flow definition: a root activity and the hooks called along an instance's life.
 */
public interface Flow extends Serializable
{
	String getName();

	/**
	 * Decides where the instances of this flow are kept.
	 */
	FlowScope getScope();

	/**
	 * Replaces the root; getRoot and getActivity cast to the type the caller expects.
	 */
	void setRoot(Activity root);

	<T extends Activity> T getRoot();

	<T extends Activity> T getActivity(String name);

	void validate();

	void initialize(FlowContext context);

	void activate(FlowContext context);

	void passivate(FlowContext context);

	void complete(FlowContext context);

	/** Decides whether a failed activity fails the instance: throws when it does. */
	void handleError(FlowContext context, Activity activity, Throwable exception) throws FlowException;
}
