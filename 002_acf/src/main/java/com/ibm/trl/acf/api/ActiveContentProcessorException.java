package com.ibm.trl.acf.api;

/**
 * Raised when an ActiveContentProcessor fails to process its content.
 */
public abstract class ActiveContentProcessorException extends ActiveContentException {

	private static final long serialVersionUID = 1L;

	public ActiveContentProcessorException(String message) {
		super(message);
	}

	public ActiveContentProcessorException(String message, Throwable cause) {
		super(message, cause);
	}
}
