/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.streams;

import com.ibm.phpj.resources.Resource;

/** A stream type (URL scheme) the host adds to PHP's streams. */
public abstract class FileStreamTypeBaseImpl {
	private String schemeName;
	private FileStreamTypeFeatures fileStreamTypeFeatures;
	private StreamFeatures streamFeatures;

	public String getSchemeName() { return schemeName; }

	public void setSchemeName(String schemeName) { this.schemeName = schemeName; }

	public void setFileStreamTypeFeatures(FileStreamTypeFeatures features) { this.fileStreamTypeFeatures = features; }

	public void setStreamFeatures(StreamFeatures features) { this.streamFeatures = features; }

	public abstract Resource open(ConfigurationOptions configurationOptions, StreamContext streamContext, String fileName, String mode);
}
