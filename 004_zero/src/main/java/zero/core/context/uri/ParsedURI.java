package zero.core.context.uri;

/**
 * Parts of a context URI. Only URIParser sets them through the package-private setters; the value
 * path offset is the only part writable from outside.
 */
public class ParsedURI {

	private String path;

	private String uri;

	private String zone;
	
	/**
	 * <pre>
	 * This stores the value path fragment of the uri... it's the part 
	 * after the first # in the uri.
	 * </pre>
	 */
	private String _valuePath = null;
	
	/**
	 * <pre>
	 * This tracks whether the value path has already been used to find the 
	 * value leaf in the context. Indicates the start offset of the unused
	 * valued path fragment, used by handlers to continue evaluating the 
	 * valuePath if they need to do so dynamically
	 * </pre>
	 */
	private int _valuePathOffset = 0;

	void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
	
	public String getUri() {
		return uri;
	}
	
	void setUri(String uri) {
		this.uri = uri;
	}

	public String getZone() {
		return zone;
	}
	
	void setZone(String zone) {
		this.zone = zone;
	}

	public String getValuePath() {
		return _valuePath;
	}
	
	/**
	 * False for a null value path. For "a.b", an offset of 3 or more gives false.
	 */
	public boolean hasRemainingValuePath() {
		if ( ( ( _valuePath != null ) && 
				(_valuePath.length() > _valuePathOffset ) ) ) {
			return true;
		} else {
			return false;
		}
	}
	
	void setValuePath(String valuePath) {
		_valuePath = valuePath;
	}
 
	public int getValuePathOffset() {
		return _valuePathOffset;
	}
	
	public void setValuePathOffset( int offset ) {
		_valuePathOffset = offset;
	}
	
	/**
	 * Multi-line form with a leading newline, meant for log output.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("\n");
		result.append("Zone : ");
		result.append(this.zone);
		result.append("\n");
		result.append("Original URI : ");
		result.append(this.uri);
		result.append("\n");
		result.append("URI Path : ");
		result.append(this.getPath());
		result.append("\n");
		result.append("Fragment : ");
		result.append(this.getValuePath());
		result.append("\n");
		return result.toString();
	}

	/**
	 * Replaces path with a new String equal to it; a null path would throw here.
	 */
	public void notShared() {
		path = new String(path);
	}

}
