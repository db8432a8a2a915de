/*
 * Command-line entry that uses the current working directory as the application home, loads the
 * application from it, then writes a config file and after it a JVM-arguments file, exiting with
 * -1 on any failure.
 */
package zero.management.zso.configbuilder;

import java.io.File;

import zero.management.appconfig.Application;

public class Main 
{
	public static void main(String[] args)
	{
		File appHome = new File(".");
		if (!appHome.isDirectory()) {
			printUsage(-1, appHome + " is not a directory");
		}
		
		// A null result reaches printUsage, which exits, so later steps never see a null
		// application.
		Application application = Application.getApplication(appHome);
		if(application == null) {
			printUsage(-1, appHome + " does not contain a valid zero application");
		}
		
		if (Builder.createConfigFile(application) == false) {
			System.exit(-1);
		}
		
		if (JvmArgs.createJvmArgsFile(application) == false){
			System.exit(-1);
		}		
	}
	
	public static void printUsage(int exitCode)
	{
		printUsage(exitCode, null);		
	}
	
	/**
	 * Prints any error to stderr and the usage to stdout, then stops the JVM, so callers never
	 * return.
	 */
	public static void printUsage(int exitCode, String message)
	{ 
	    if (message != null) {
        	System.err.println("Error:  " + message);
        }
		
    	System.out.println("Usage:  "); 
        System.out.println(Main.class.getName() + " [appHome]"); 

        System.exit(exitCode);		
	}
	

}
