/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.reflection;

/** A class the host defines in PHP; the runtime declares it (constants only) in each script run. */
public class ClassInformation {
	private String name;
	private boolean isFinal;
	private FieldInformation[] constants = new FieldInformation[0];

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public void setSuperClass(Object superClass) { }

	public void setFinal(boolean isFinal) { this.isFinal = isFinal; }

	public void setStatic(boolean isStatic) { }

	public void setVisibility(XAPIVisibility visibility) { }

	public void setMemberType(XAPIMemberType type) { }

	public FieldInformation createFieldInformation() { return new FieldInformation(); }

	public void setConstants(FieldInformation[] constants) { this.constants = constants; }

	/** PHP source that declares the class. */
	public String toPhp() {
		StringBuilder sb = new StringBuilder(isFinal ? "final class " : "class ").append(name).append(" {");
		for (FieldInformation f : constants) {
			String v = f.getDefaultValue() == null ? "" : f.getDefaultValue().getString();
			sb.append(" const ").append(f.getName()).append(" = '")
					.append(v.replace("\\", "\\\\").replace("'", "\\'")).append("';");
		}
		return sb.append(" }").toString();
	}
}
