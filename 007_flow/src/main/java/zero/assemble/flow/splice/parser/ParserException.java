package zero.assemble.flow.splice.parser;

/**
 * The exception indicates that there is a parsing error.
 */
public class ParserException extends RuntimeException {


	private static final long serialVersionUID = 3722113273569877588L;
	
	
	public ParserException(Exception ex){
		super(ex);
	}
	
	public ParserException(String description){
		super(description);
	}

	public ParserException(String description, Exception ex){
		super(description, ex);
	}
	
	
}
