package zero.cli.tasks.utils;

/**
 * A named url. Equality and hashing use the name only, so two elements with the same name but
 * different urls are equal and collide in sets and maps.
 */
public class ResolverVariableElement {
	public static final String NAME_SEPARATOR = " - "; //$NON-NLS-1$
	
	private String rName;
	private String rUrl;
	
	public ResolverVariableElement(String name, String url) {
		rName = name;
		rUrl = url;
	}

	/**
	 * @return the rUrl
	 */
	public String getUrl() {
		return rUrl;
	}

	/**
	 * @param url the rUrl to set
	 */
	public void setUrl(String url) {
		rUrl = url;
	}

	/**
	 * @return the rName
	 */
	public String getName() {
		return rName;
	}

	/**
	 * @param name the rName to set
	 */
	public void setName(String name) {
		rName = name;
	}
	
	public boolean equals(Object other) {
		boolean result = false;
		if (other != null && other.getClass().equals(getClass())) {
			ResolverVariableElement elem = (ResolverVariableElement)other;
			result = rName.equals(elem.rName);
		}		
		return result;
	}
	
	/**
	 * Name "central" with url "u" gives "central - u".
	 */
	public String toString() {
		return rName + NAME_SEPARATOR + rUrl;
	}

	@Override
	public int hashCode() {
		int hash = 34;
		// rName only, consistent with equals
		hash = 11 * hash + (null == rName ? 0 : rName.hashCode());
		return hash;
	}
	
}
