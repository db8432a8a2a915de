/*
 * Packaging kinds, with a lookup that maps a string to the constant whose name matches exactly,
 * case included.
 */
package zero.cli.tasks;

public enum PackagingType {
	standalone, shared, webapp, unknown;
	
	public static PackagingType getPackagingType(String type) {
		// Null or unmatched input keeps this unknown default; calling equals on the constant side
		// avoids a null dereference.
		PackagingType packagingType = PackagingType.unknown;
		if(PackagingType.standalone.toString().equals(type)) {
			packagingType = PackagingType.standalone;
		} else if(PackagingType.shared.toString().equals(type)) {
			packagingType = PackagingType.shared;
		} else if(PackagingType.webapp.toString().equals(type)) {
			packagingType = PackagingType.webapp;
		} else if(PackagingType.unknown.toString().equals(type)) {
			packagingType = PackagingType.unknown;
		}
		return packagingType;
	}
}
