package zero.management.zso;

/**
 * Shared zso constants. The executable names include both the bare and the ".exe" form, so one
 * search covers Windows and other platforms. The exit codes run from 1 to 21 with no gaps and no
 * repeats, so each number maps back to exactly one failure kind. A new code must take an unused
 * value, or two causes would become indistinguishable.
 */
public class ZsoConstants
{	  	
	/** The list of possible names of ZSO executables */
	public static final String[] ZSO_EXECUTABLE_NAMES = new String[]{"zso", "zso.exe"};
	
	/** Error code for Memory Allocation Error */
	public static final int ZSO_EXIT_CODE_ALLOCATION_ERROR                = 1;
	/** Invalid App home dir */
	public static final int ZSO_EXIT_CODE_INVALID_HOME_DIR            	  = 2;
	/** Error code for app home dir expansion errors. */
	public static final int ZSO_EXIT_CODE_APP_HOME_DIR_EXPANSION_ERROR    = 3;
	/** Error code for change dir errors: chdir */
	public static final int ZSO_EXIT_CODE_CHDIR_ERROR                     = 4;
	/** Error code for make dir errors: mkdir */
	public static final int ZSO_EXIT_CODE_MKDIR_ERROR                     = 5;
	/** Error code for open dir errors */
	public static final int ZSO_EXIT_CODE_OPEN_DIR_ERROR                  = 6;
	
	/** Error code for open file errors */
	public static final int ZSO_EXIT_CODE_OPEN_FILE_ERROR                 = 7;
	
	/** Error code for unable to locate a java executable. */
	public static final int ZSO_EXIT_CODE_UNABLE_TO_FIND_JAVA             = 8;
	
	/** Error code for launch errors */
	public static final int ZSO_EXIT_CODE_LAUNCH_ERROR                    = 9; 
	/** Error code for socket creation errors */
	public static final int ZSO_EXIT_CODE_SOCKET_CREATION_ERROR           = 10; 
	/** Error code for bind errors */
	public static final int ZSO_EXIT_CODE_BIND_ERROR                      = 11; 
	/** Error code for listen errors */
	public static final int ZSO_EXIT_CODE_LISTEN_ERROR                    = 12; 
	/** Error code for exec errors */
	public static final int ZSO_EXIT_CODE_EXEC_ERROR                      = 13; 
	/** Error code for bad child processes */
	public static final int ZSO_EXIT_CODE_BAD_CHILD                       = 14; 
	/** Error code for stats retrieval errors */
	public static final int ZSO_EXIT_CODE_STATS_RETRIEVAL                 = 15; 
	/** Error code for string manipulation errors */
	public static final int ZSO_EXIT_CODE_STRING_MANIPULATION_ERROR       = 16; 
	/** Error code for file write errors */
	public static final int ZSO_EXIT_CODE_FILE_WRITE_ERROR                = 17; 
	/** Error code for close errors */
	public static final int ZSO_EXIT_CODE_CLOSE_ERROR                     = 18; 
	/** Error code for read errors */
	public static final int ZSO_EXIT_CODE_READ_ERROR                      = 19; 
	/** Error code for networking startup errors */
	public static final int ZSO_EXIT_CODE_NETWORKING_STARTUP_ERROR        = 20;
	/** Error code for socket dup'ing errors */
	public static final int ZSO_EXIT_CODE_SOCKET_DUPPING_ERROR            = 21;

}
