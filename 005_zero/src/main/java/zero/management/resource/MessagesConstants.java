package zero.management.resource;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Every public key here must exist in the bundle named by MESSAGES_NAME; a key that is missing is
 * not thrown to callers but comes back as a "MISSING RESOURCE:" text.
 */
public class MessagesConstants {
	//resource bundle
	public static final String MESSAGES_NAME = "zero.management.resource.messages";
	/**
	 * Loaded once when the class initialises, for the default locale; if the bundle itself is
	 * absent, getBundle throws and the class fails to load.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(MESSAGES_NAME);

	//Start command
	public static final String Start_CMD_NAME = "zero.management.StartCmd.name";
	
	public static final String Start_CMD_SUCCESS = "zero.management.StartCmd.success";
	
	public static final String Start_CMD_FAILED = "zero.management.StartCmd.failed";
	
	//Stop command
	public static final String Stop_CMD_NAME = "zero.management.StopCmd.name";
	
	public static final String Stop_CMD_STATUS = "zero.management.StopCmd.status";
	
	//Recycle command
	public static final String Recycle_CMD_NAME = "zero.management.RecycleCmd.name";
	
	public static final String Recycle_CMD_NOT_STARTED = "zero.management.RecycleCmd.notStarted";
	
	public static final String Recycle_CMD_RECYCLE_REQUESTED = "zero.management.RecycleCmd.recycleRequested";
	
	//Status command
	public static final String Status_CMD_NAME = "zero.management.StatusCmd.name";
	
	public static final String Status_CMD_STATUS = "zero.management.StatusCmd.status";
	
	//Stats command
	public static final String Stats_CMD_NAME = "zero.management.StatsCmd.name";
	
	public static final String Stats_CMD_STATS = "zero.management.StatsCmd.stats";
	
	//Info command
	public static final String Info_CMD_NAME = "zero.management.InfoCmd.name";
	
	public static final String Info_CMD_BASEURL = "zero.management.InfoCmd.baseurl";


	/**
	*
	* @param theKey The specified key in resource file
	* @return The value stored for that key
	*/
	public static String getString( String theKey )
	{
		String returnValue;

		try
		{
			returnValue = RESOURCE_BUNDLE.getString( theKey );
		}
		catch (MissingResourceException mre)
		{
			// Callers always get a non-null string, so a missing key shows up in the output
			// instead of raising an exception.
			returnValue =  "MISSING RESOURCE: " + theKey;
		}

		return returnValue;
	}

	/**
	*
	* @param theKey The specified key in resource file
	* @param theParm Objects that are inserted into the string where {0}, {1}, ... are found
	* @return The value stored for that key formatted with theParm
	*/
	public static String getString( String theKey, Object... theParm)
	{

		try
		{
			String value = RESOURCE_BUNDLE.getString( theKey );
			return MessageFormat.format(value,  theParm );

		}
		catch (MissingResourceException mre)
		{
			return "MISSING RESOURCE: " + theKey;
		}
	}
}
