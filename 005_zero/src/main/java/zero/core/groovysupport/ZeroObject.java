package zero.core.groovysupport;

/**
 * Marker interface.
 */
public interface ZeroObject {
	
}
