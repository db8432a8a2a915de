package com.ibm.trl.acf.api;

/**
 * Raised when no ActiveContentProcessor handles the requested content type.
 */
public abstract class ContentTypeNotSupportedException extends ActiveContentProcessorException {

	private static final long serialVersionUID = 1L;

	public ContentTypeNotSupportedException(String message) {
		super(message);
	}
}
