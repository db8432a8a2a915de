/*
 * Encodes a string with XOREncoder and logs the encoded result, taking the input either from the
 * first argument or from lines typed at standard input. The input comes from the "/event/args"
 * list in the global context or from a main method that ends the process. onCliTask stores the
 * status returned by encode in "/config/exitCode", while main passes it to System.exit. With no
 * arguments or an empty first argument, encode switches to enterInteractiveMode, and an
 * IOException there turns into status -1.
 */
package zero.core.security.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class EncoderCommand 
{
	private static final String CLASS_NAME = EncoderCommand.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	
	public void onCliTask()
	{
		// The list is cast without a check, so "/event/args" must hold a list of strings.
		List<String> args = (List<String>) GlobalContext.zget("/event/args");
		String[] argumentsAsString = args.toArray(new String[]{});
		int status = encode(argumentsAsString);
		GlobalContext.zput("/config/exitCode", status);
	}

	/**
	 * Returns 0 after encoding or after interactive mode ends normally, and -1 when reading
	 * standard input fails. Only args[0] is used; any further arguments are ignored.
	 */
	public int encode(String[] args) 
	{
	    int _exitStatus = -1;
    	if(args.length < 1)
    	{
            try
            {
                _exitStatus = enterInteractiveMode();
            }
            catch (IOException io)
            {
                    _exitStatus = -1;
            }
    	} 
        else if("".equals(args[0])) 
        {
            try 
            {
                _exitStatus = enterInteractiveMode();
            }
            catch (IOException io) 
            {
              _exitStatus = -1;
            }
        } 
        else
        {
            // The plain argument is logged at INFO before it is encoded.
            LogHelper.log(logger, Level.INFO, CLASS_NAME, "encode", "ENCODER_KEY_INTERACTIVE_INPUT", args[0]);
			String value = XOREncoder.encode(args[0]);
			_exitStatus = 0;
			LogHelper.log(logger, Level.INFO, CLASS_NAME, "encode", "ENCODER_KEY_INTERACTIVE_RESULT", new Object[] {value});
	    } 
        return _exitStatus;
	}
	
	/**
     * Main entry point when invoking the encoder
     * @param args {"password"} 
     */
    public static void main(String[] args) 
    {
        // The arguments are logged in the form "[a, b]" built by convertStringArrayToPrintFormat.
        logger.entering(CLASS_NAME, "main", convertStringArrayToPrintFormat(args));
		EncoderCommand command = new EncoderCommand();
		int _exitStatus = command.encode(args);
        logger.exiting(CLASS_NAME, "main");
        // The status from encode becomes the process exit code, so a failed interactive read exits
        // with -1.
        System.exit(_exitStatus);
    }
    /**
    * Reads commands from standard input until "exit", an empty line or end of input.
    */
    public static int enterInteractiveMode() throws IOException 
    {
        LogHelper.log(logger, Level.INFO, CLASS_NAME, "enterInteractiveMode", "ENCODER_KEY_INTERACTIVE_MODE", new Object[] {});
        LogHelper.log(logger, Level.INFO, CLASS_NAME, "enterInteractiveMode", "ENCODER_KEY_INTERACTIVE_ENC_DEC", new Object[] {});		
		BufferedReader bReader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));        
        String input = bReader.readLine();
        // Input ends on "exit", an empty line or end of input (null). Any other line except
        // "encode" just shows the prompt again.
        while (!"exit".equals(input) && input != null && input.length()>0)
        {
            if("encode".equals(input))
            {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, "enterInteractiveMode", "ENCODER_KEY_INTERACTIVE_ENC", new Object[] {});
				// The line after "encode" is taken as the value. If input has already ended, that
				// value is null, and XOREncoder.encode returns null unchanged.
				bReader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));      
                input = bReader.readLine();
                String value = XOREncoder.encode(input);
                LogHelper.log(logger, Level.INFO, CLASS_NAME, "enterInteractiveMode", "ENCODER_KEY_INTERACTIVE_RESULT", new Object[] { value });
            }
           	LogHelper.log(logger, Level.INFO, CLASS_NAME, "enterInteractiveMode", "ENCODER_KEY_INTERACTIVE_ENC_DEC", new Object[] {});
            // The next command is read through bReader, which may have been reassigned inside the
            // branch.
            input = bReader.readLine();
		}
		// Reaching this line always gives 0; failures leave the method only as an IOException.
		return 0;
    }

	/**
	 * A null array gives "[]"; {"a","b"} gives "[a, b]".
	 */
	public static String convertStringArrayToPrintFormat(String[] strArray) 
	{
		if(logger.isLoggable(Level.FINER)) 
		{
			logger.entering(CLASS_NAME, "convertStringArrayToPrintFormat", new Object[] { strArray });
		}
		
		StringBuilder _printFormat = new StringBuilder("[");
		if (strArray != null) 
		{
			final int _size = strArray.length;
			for(int i = 0 ; i < _size; ++i) 
			{
				_printFormat.append(strArray[i]);
				// The separator goes only between elements, never after the last one.
				if(i < _size - 1) 
				{
					_printFormat.append(", ");
				}
			}
		}
		_printFormat.append("]");
		
		if (logger.isLoggable(Level.FINER)) 
		{
			logger.exiting(CLASS_NAME, "convertStringArrayToPrintFormat");
		}

		return _printFormat.toString();
	}

}
