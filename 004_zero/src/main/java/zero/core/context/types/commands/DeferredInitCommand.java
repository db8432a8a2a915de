/*
 * Resolves a value by firing a "gcMiss" event that carries the requested uri, and returns the
 * "result" that the dispatched handler reports. An isProcessing flag, read and written only under
 * the instance lock, rejects a nested get made while an event is still firing. Missing-handler
 * errors become RuntimeExceptions. dump is overridden so that describing the command fires
 * nothing.
 */
package zero.core.context.types.commands;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneOrNoneDispatcher;
import zero.core.logging.LogHelper;

public class DeferredInitCommand extends BaseCommandImpl implements
		Serializable {

	private static final long serialVersionUID = -6402241104862957149L;

	private static final String CLASS_NAME = DeferredInitCommand.class
			.getCanonicalName();

	private static Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * True only while a get on this instance is firing its event; the finally block resets it.
	 */
	private boolean isProcessing = false;

	public DeferredInitCommand() {
	}

	/**
	 * Fires a gcMiss event for the uri and returns its result, or
	 * Context.NO_VALUE when the event returned none.
	 */
	@Override
	public <V> V get(ParsedURI parsedUri) {
		final String METHOD_NAME = "get";
		Object result = null;
		synchronized (this) {
			RuntimeException rte = null;
			boolean startedHere = false;
			Map<String, Object> instanceData = new HashMap<String, Object>(1);
			instanceData.put("uri", parsedUri.getUri());
			try {
				// Java monitors are reentrant, so a handler that calls back into get on the same
				// thread gets past the lock and is stopped only by this flag. Other threads wait
				// on the lock instead.
				if (!isProcessing) {
					isProcessing = true;
					startedHere = true;
					Map<String, Object> returnedEventData = EventEngine.fire(
							"gcMiss", instanceData, new OneOrNoneDispatcher());
					// A missing "result" key maps to Context.NO_VALUE, while a key that is present
					// with a null value yields null.
					result = returnedEventData.containsKey("result") ? returnedEventData
							.get("result") : Context.NO_VALUE;
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME,
								METHOD_NAME, "result -> " + result);
					}
				} else {
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME,
								METHOD_NAME,
								"Currently processing a DeferredInitCommand.");
					}
					rte = new RuntimeException(
							"Currently processing a gcMiss event");
				}
			} catch (NoSuchMethodException e) {
				rte = new RuntimeException(
						"Registered handler does not implement method onGcMiss");
			} catch (FileNotFoundException e) {
				rte = new RuntimeException(
						"Registered handler not found for gcMiss");
			} finally {
				// Only the call that set the flag clears it, so a rejected nested call cannot
				// reset the outer call's state. The pending exception is thrown only after that
				// reset.
				if (startedHere) {
					isProcessing = false;
				}
				if (rte != null) {
					throw rte;
				}
			}
		}
		return (V) result;
	}

	@Override
	public <V> V dump(ParsedURI parsedUri) {
		return (V) ("Deferred Command" + this.toString());
	}

}
