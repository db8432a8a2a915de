package zero.assemble.flow.manager;

import java.io.File;
import java.io.InputStream;

import zero.assemble.flow.core.Flow;

/**
 * Parse flow template from flow template source. 
 * <p>
 * Parsers are configured per file extension and located by {@link ParserFactory}.
 * 
 */
public interface Parser {
	/**
	 * Parse the <i>flowFile</i>, and construct a new {@link Flow} instance.  
	 * @param flowFile
	 * @param validate Whether to validate or not.
	 * @return a new {@link Flow} instance.
	 * @throws Exception
	 * @see #parse(InputStream, boolean)
	 */
	public Flow parse(File flowFile, boolean validate) throws Exception;
	

	/**
	 * Will parse the flow input stream and construct a new {@link Flow} instance.  
	 * @param flowDef
	 * @param validate Whether to validate or not.
	 * @return a new {@link Flow} instance.
	 * @throws Exception
	 */
	public Flow parse(InputStream flowDef, boolean validate) throws Exception;
}
