package zero.core.connection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request body of several parts, each with its own headers (e.g. an email with attachments).
 * A part's body may itself be a MultipartBody.
 */
public class MultipartBody {

	private final String contentType;
	/**
	 * Parts stay in the order they were added, which is the order of get.
	 */
	private final List<Part> parts = new ArrayList<Part>();

	/** @param contentType the multipart type, e.g. "multipart/mixed" */
	public MultipartBody(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public int size() {
		return parts.size();
	}

	/**
	 * Throws IndexOutOfBoundsException unless index is within 0 to size() - 1.
	 */
	public Part get(int index) {
		return parts.get(index);
	}

	/** Adds a part; its headers are set on the part returned. */
	public Part addPart(Object body) {
		Part part = new Part(body);
		parts.add(part);
		return part;
	}

	public static class Part {
		private final Object body;
		/**
		 * Header order is the order of first setting; setting a key again replaces its value but
		 * keeps its place.
		 */
		private final Map<String, String> properties = new LinkedHashMap<String, String>();

		/**
		 * Package-private, so parts are made only through addPart.
		 */
		Part(Object body) {
			this.body = body;
		}

		public Object getBody() {
			return body;
		}

		public Iterable<String> getPropertyKeys() {
			return properties.keySet();
		}

		public String getProperty(String key) {
			return properties.get(key);
		}

		/** Sets a header of the part, e.g. Content-Type or Content-Disposition. */
		public Part setProperty(String key, String value) {
			properties.put(key, value);
			return this;
		}
	}
}
