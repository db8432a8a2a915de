/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.sapi;

/** A file of a multipart request; the runtime lists it in $_FILES. */
public class UploadedFile {
	private String contentType;
	private String formElementName;
	private String originalName;
	private String tempPathname;

	public String getContentType() { return contentType; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	public String getFormElementName() { return formElementName; }
	public void setFormElementName(String name) { this.formElementName = name; }
	public String getOriginalName() { return originalName; }
	public void setOriginalName(String name) { this.originalName = name; }
	public String getTempPathname() { return tempPathname; }
	public void setTempPathname(String path) { this.tempPathname = path; }
}
