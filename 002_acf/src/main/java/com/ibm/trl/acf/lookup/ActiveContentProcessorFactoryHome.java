package com.ibm.trl.acf.lookup;

import com.ibm.trl.acf.api.ActiveContentProcessorFactory;

/**
 * Factory implementation helper class.  This class is used to lookup the default or extension factory supplied.
 *
 * Currently only looks for the default extension class com.ibm.trl.acf.impl.DefaultActiveContentProcessorFactory
 * which must be present for active content framework to work.
 */
public class ActiveContentProcessorFactoryHome {

	private static boolean _initialized = false;

	private static ActiveContentProcessorFactory INSTANCE = null;

	/**
	 * The factory is created on the first call, and reflection exceptions pass through to the
	 * caller.
	 */
	public static final ActiveContentProcessorFactory getActiveContentProcessorFacory() throws ClassNotFoundException, InstantiationException, IllegalAccessException{

		if(! _initialized)
			initialize();

		return INSTANCE;
	}

	private static final void initialize() throws ClassNotFoundException,  InstantiationException, IllegalAccessException{

		// The named class must implement ActiveContentProcessorFactory, or the cast below throws
		// ClassCastException.
		Class c = Class.forName("com.ibm.trl.acf.impl.DefaultActiveContentProcessorFactory");

		ActiveContentProcessorFactory temp = (ActiveContentProcessorFactory) c.newInstance();

		// The instance is stored before the flag is set, so a set flag always comes with a
		// factory. If loading or construction throws, the flag stays false and the next call tries
		// again.
		INSTANCE = temp;
		_initialized = true;

	}

}
