package zero.assemble.flow.manager;

import zero.assemble.flow.core.FlowException;
import zero.core.context.GlobalContext;

/**
 * 
 * To find a configured {@link Parser} per file extension
 * @see GlobalContext#zget(String)
 * 
 */
public class ParserFactory {
	/**
	 * static instance of ParserFactory
	 */
	public static final ParserFactory instance= new ParserFactory();
	
	/**
	 * Find the {@link Parser} configured for the given file extension under
	 * <code>/config/assemble/flow/parser#[extension]</code>.
	 * 
	 * @param filename
	 * 		flow definition file dot extension, such as .flow
	 * 
	 * @return parser instance
	 * @throws FlowException if no parser is configured or it cannot be created
	 * 
	 */
	public Parser findParser(String filename) {
		// The lookup key includes the dot, for example "/config/assemble/flow/parser#.flow".
		String parserClassName = (String) GlobalContext.zget("/config/assemble/flow/parser#" + filename);
		if (parserClassName != null){
			// Any failure to load or cast the class is wrapped in a FlowException that keeps the
			// cause.
			try {
				return createParser(parserClassName);
			} catch (Exception e) {
				throw new FlowException("Can not get parser instance for " + filename, e);
			}
		}
		
		// Reached only when no parser class is configured for the extension.
		throw new FlowException("have not found parser for " + filename);
	}
	
	/**
	 * Create instance of parser with the giving parser class name.
	 * (need a default constructor)
	 *  
	 * @param parserClazz
	 * @return the parser, or <code>null</code> if <i>parserClazz</i> is <code>null</code>
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	protected Parser createParser(String parserClazz) 
			throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		Parser parser = null;
		if (parserClazz != null) {
			// The class must be loadable with Class.forName and have an accessible no-argument
			// constructor. A class that is not a Parser fails in the cast.
			Class<?> parserClass = Class.forName(parserClazz);
			parser = (Parser) parserClass.newInstance();
		}
		return parser;
	}
}
