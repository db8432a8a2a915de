package com.ibm.trl.acf.api;

/**
 * Raised when validation finds active content; carries the fragment that was found.
 */
public abstract class ActiveContentDetectedException extends ActiveContentProcessorException {

	private static final long serialVersionUID = 1L;

	private final String detectedActiveContentFragment;

	public ActiveContentDetectedException(String message, String detectedActiveContentFragment) {
		super(message);
		this.detectedActiveContentFragment = detectedActiveContentFragment;
	}

	public String getDetectedActiveContentFragment() {
		return detectedActiveContentFragment;
	}
}
