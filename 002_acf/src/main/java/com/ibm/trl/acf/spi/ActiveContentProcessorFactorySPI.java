package com.ibm.trl.acf.spi;

import com.ibm.trl.acf.api.ActiveContentException;

import java.util.Properties;

/**
 * Service provider side of an ActiveContentProcessorFactory: initialised with its properties.
 */
public interface ActiveContentProcessorFactorySPI {

	public void init(Properties properties) throws ActiveContentException;
}
