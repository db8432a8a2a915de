package zero.util;

public class XMLEncoder {

	/**
	 * Null gives "" and an empty string is returned unchanged. Besides < > & " ', the characters +
	 * ( ) % ; are also written as numeric references, e.g. "a+(b)" becomes "a&#43;&#40;b&#41;".
	 * Each input character is examined once, so an '&' produced here is never escaped again.
	 */
	public static String escapeXML(String xml) {
        if (xml == null) return "";
        final int strLen = xml.length();
        if (strLen < 1) return xml;
        final StringBuilder escapedString = new StringBuilder();
		final char[] characters = xml.toCharArray();
		for (int i = 0; i < characters.length; i++) {    
		    switch (characters[i]) {
		        case '+': 
		        	escapedString.append("&#43;"); 
		        	break;
		        case '\'': 
		        	escapedString.append("&#39;"); 
		        	break;
		        case '"': 
		        	escapedString.append("&quot;"); 
		        	break;
		        case '<': 
		        	escapedString.append("&lt;"); 
		        	break;
		        case '>': 
		        	escapedString.append("&gt;"); 
		        	break;
		        case '&': 
		        	escapedString.append("&amp;"); 
		        	break;
		        case '(': 
		        	escapedString.append("&#40;"); 
		        	break;
		        case ')': 
		        	escapedString.append("&#41;"); 
		        	break;
		        case '%': 
		        	escapedString.append("&#37;"); 
		        	break;
		        case ';': 
		        	escapedString.append("&#59;"); 
		        	break;
		        default: escapedString.append(characters[i]);
			}
		}
		return escapedString.toString();
	}
	
}
