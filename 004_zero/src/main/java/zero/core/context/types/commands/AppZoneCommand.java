/*
 * Extends the default zone command with two value paths, "stop" and "recycle". Each one calls a
 * static no-argument method on CFUtils, which is looked up by name at call time. Any other path
 * goes to the parent post, which requires a Boolean true value.
 */
package zero.core.context.types.commands;

import java.lang.reflect.Method;

import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.support.DefaultZoneHandlerImpl;

public class AppZoneCommand extends DefaultZoneCommandImpl {
	private static final long serialVersionUID = 5725933998977644196L;

	public AppZoneCommand(DefaultZoneHandlerImpl handler) {
		super(handler);
	}

	@Override
	public <V, X> V post(ParsedURI parsedUri, X newValue) {

		boolean mycmd = false;
		if (parsedUri.getValuePath().equals(Command.Operation.stop.toString())) {
			mycmd = true;
			try {
				Class<?> clz = Class.forName("zero.core.cfadapter.CFUtils");
				// The null parameter types select the no-argument method. A missing class or
				// method falls into the catch below and is printed, and post still returns this.
				Method stop = clz.getMethod("requestStop", (Class[]) null);
				stop.invoke((Object) null, (Object[]) null);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (parsedUri.getValuePath().equals("recycle")) {
			mycmd = true;
			try {
				Class<?> clz = Class.forName("zero.core.cfadapter.CFUtils");
				Method recycle = clz.getMethod("requestRecycle",
						(Class[]) null);
				recycle.invoke((Object) null, (Object[]) null);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		if (mycmd)
			return (V) this;
		else
			return super.post(parsedUri, newValue);
	}

}
