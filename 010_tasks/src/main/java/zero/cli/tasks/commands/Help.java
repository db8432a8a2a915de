/*
 * Prints command-line help from ".properties" files under app/tasks/help, located through
 * VDirectory and chosen by the default locale. With no arguments it prints a general description
 * and every command's "short" text in aligned columns. One argument prints a command's numbered
 * "full.N" text, then the short texts of the files in the directory named after it. Two arguments
 * print a subcommand's full text, falling back to the command when the subcommand is unknown. All
 * text is sent through the logger at INFO level, wrapped by printLines.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;

public class Help extends ZeroBaseTask {
	
	private static final String CLASS_NAME = Help.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
	
	private static final String helpDir = "app/tasks/help";
	private static final String SLASH = "/";
	private static final String SHORT_KEY = "short";
	private static final String FULL_KEY = "full.";
	private static final String EXT = ".properties";
	
	/**
	 * The width of one tab, in characters
	 */
	private static final int TAB_SPACE = 8;
	
	/**
	 * The indentation for the beginning of the "short" description
	 */
	private static final int INDENT = 2 * TAB_SPACE;
	
	/**
	 * The length in characters the descriptions can be before they wrap
	 */
	private static final int LINE_LENGTH = 80;
	
	/**
	 * Built once when the class loads, ordered from most to least specific; the last entry is
	 * always ".properties".
	 */
	protected static final List<String> extensions = getLocaleExtensions();
	
	/**
	 * With an "en" locale, "run_en.properties" sorts before "run.properties" because its extension
	 * is longer. printCommands therefore prints the localized file and skips the other as the same
	 * command.
	 */
	protected static final Comparator<File> localeComparator = new Comparator<File>() {
		@Override
		public int compare(File o1,
                File o2) {
			String[] help1 = splitCommandName(o1.getName());
			String[] help2 = splitCommandName(o2.getName());
			int rc = help1[0].compareTo(help2[0]);
			if (rc == 0) {
				// order the same base command names by the extension
				// that is longest first
				rc = help2[1].length() - help1[1].length();
			}
			return rc;
		}
	};

	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.help");
	}

	@Override
	public void runTask(List<String> args) {
		String sourceMethod = "runTask";
		
		try { 
			// Zero, one or two arguments pick the general, command or subcommand help.
			if (args.isEmpty()) {
				printHelpText();
			} else if (args.size() == 1) {
				String command = args.get(0);
				printCommand(command);
			} else if (args.size() == 2) {
				String command = args.get(0);
				String subcommand = args.get(1);
				printSubCommand(command, subcommand);
			} else {
				// Too many arguments set the exit code directly and skip any help output.
				GlobalContext.zput("/config/exitCode", 1);
				
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("Parser.wrongNumberOfArgs", 2, args.size()));
			}
			LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
		} catch (CliException ex) {
			if ((Integer) GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		}
	}

	private void printHelpText() {
		String sourceMethod = "printHelpText";
		
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Help.desc.1"));
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Help.desc.2"));
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Help.desc.3"));
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Help.desc.4"));
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");

		printCommands(helpDir);
	}

	public void printCommand(String command) throws CliException {
		try {
			printFullText(command);
		} catch (IOException e) {
			throw new CliException(e);
		} catch (CliException e) {
			// An unknown command logs an error, shows the general help and still rethrows, so
			// runTask sets the exit code.
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, "printCommand", Messages.getString("ZeroCmd.unknown", command), e);
			printHelpText();
			throw e;
		}
		
		// Subcommands are listed only after the command's own full text printed without error.
		printCommands(helpDir + SLASH + command);
	}
	
	public void printSubCommand(String command, String subcommand) throws CliException {
		try {
			printFullText(command + SLASH + subcommand);
		} catch (IOException e) {
			throw new CliException(e);
		} catch (CliException e) {
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, "printSubCommand",
					Messages.getString("ZeroCmd.unknown", subcommand), e);
			// If the command is unknown too, printCommand throws and runTask records the failure.
			printCommand(command);			
		}
	}

	public void printFullText(String command) throws IOException, CliException {
		File file = findCommandHelp(command);
		
		// Print the full description from the help file; fail if there is none.
		if (file != null) {
			Properties props = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				props.load(fis);
			} finally {
				fis.close();
			}
			
			List<String> lines = new ArrayList<String>();
			String line;
			// getProperty returns the given default object when the key is missing, so the
			// identity test against CLASS_NAME ends the loop at the first gap, e.g. after full.3
			// when full.4 is absent.
			for (int i = 1; (line = props.getProperty(FULL_KEY + i, CLASS_NAME)) != CLASS_NAME; i++) {
				// printLines prints nothing for an empty string, so a single space is used to keep
				// the blank line.
				if (line.length() == 0) {
					line = " ";
				}
				lines.add(line);
			}
			
			printLines(lines.toArray(new String[lines.size()]), LINE_LENGTH, "", "");
		} else {
			throw new CliException("Illegal command: " + command);
		}
	}
	
	private File findCommandHelp(String command) {
		String helpFile = helpDir + SLASH + command;
		// The first locale variant that VDirectory resolves wins, so "run_en_US.properties" is
		// used before "run_en.properties" and "run.properties".
		List<String> extensions = getLocaleExtensions();
		File cmdFile = null;
		for (String localeExt : extensions) {
			cmdFile = VDirectory.getVFile(helpFile + localeExt);
			if (cmdFile != null) {
				return cmdFile;
			}
		}
		return null;
	}

	
	private static void printCommands(String dir) {
		final List<File> files = getHelpFiles(dir);
		Collections.sort(files, localeComparator);
		
		// "." is no command's name, so the first command is printed.
		String lastCmd = ".";
        for (File f : files) {
			// Files of other locales match only ".properties", so their base keeps the suffix,
			// e.g. "run_fr". Once "run" is printed, "run_fr" starts with "run_" and is skipped;
			// "runsql" is another command.
			String curCmd = splitCommandName(f.getName())[0];
            // skip language specific files of an already printed command
            if (!curCmd.equals(lastCmd) && !curCmd.startsWith(lastCmd + "_")) {
				try {
					printCommand(f, curCmd);
					lastCmd = curCmd;
				} catch (IOException e) {
					String errMsg = Messages.getString("CliMain_ZeroToolsException", e.getMessage());
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, "printCommands", errMsg, e);				
				}
			}
		}
	}
	
	private static void printCommand(File cmd, String cmdName) throws IOException {
		
		StringBuilder sb = new StringBuilder(cmdName);
		// A name longer than 16 characters is printed on its own line, and the description's first
		// line then has no prefix.
		if( cmdName.length() > INDENT){
			LogHelper.log(log, Level.INFO, CLASS_NAME, "printCommand", "{0}", cmdName);
			sb.setLength(0);
		}else{
			// Tabs round up to the next 8-column stop at or after column 16: "run" (3 chars) gets
			// (13+7)/8 = 2 tabs, "packages" (8) gets (8+7)/8 = 1.
			int numTabs = ((INDENT - cmdName.length()) + TAB_SPACE - 1) / TAB_SPACE;
			for (int i = 0; i < numTabs; i++) {
				sb.append("\t");
			}
		}
				
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(cmd);
			props.load(fis);
		} finally {
			fis.close();
		}
		final String line = props.getProperty(SHORT_KEY);
		// The short text wraps at 64 characters, and continuation lines are indented by two tabs.
		printLines(new String[]{line}, LINE_LENGTH - INDENT, sb.toString(), "\t\t");	
	}
	
	private static void printLines(String[] lines, int maxLength, String firstPrefix, String defaultPrefix) throws IOException {
		String prefix = firstPrefix;
		for (String line : lines) {
			// Each chunk is at most maxLength characters and is cut back to the last space inside
			// it when possible. With maxLength 10, "hello world foo" prints "hello", then "world
			// foo".
			for (int idx = 0; idx < line.length();) {
				int endIdx = idx+maxLength;
				if( endIdx >= line.length()){
					endIdx = line.length();
				}else if(line.charAt(endIdx)!=' '){
					int space = line.lastIndexOf(" ", endIdx);
					if( space > idx){
						endIdx = space;
					}
				}
				final String trimmed = line.substring(idx, endIdx).trim();
				LogHelper.log(log, Level.INFO, CLASS_NAME, "printLines", "{0}{1}", new Object[]{prefix, trimmed});
				idx = endIdx;
				// Only the very first printed line gets firstPrefix, even across several input
				// strings.
				prefix = defaultPrefix;
			}
		}
	}
	
	private static List<String> getLocaleExtensions(){
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();
		List<String> extensions = new ArrayList<>();
		// For en_US this yields "_en_US.properties", "_en.properties", ".properties".
		if (variant.length() > 0) {
			extensions.add("_" + language + "_" + country + "_" + variant + ".properties");
		}
		if (country.length() > 0) {
			extensions.add("_" + language + "_" + country + ".properties");
		}
		extensions.add("_" + language + ".properties");
		extensions.add(".properties");
		return extensions;
	}
	
	private static List<File> getHelpFiles(String dir){
		List<File> files = VDirectory.listFiles(dir);
		List<File> result = new ArrayList<>();
		for (File f : files) {
			// Every kept file ends with ".properties", the last extension, so splitCommandName
			// always finds a base name for it.
			if( f.getName().endsWith(EXT)){
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * Empty on purpose, so this task prints no success message of its own.
	 */
	@Override
	protected void displaySuccessMessage() {
	}
	
	/**
	 * Returns a string array containing the command name and the locale extension.
	 * Splits the file name on the first matching extension defined in the extensions
	 * field. If no defined extension matches, both entries are null.
	 */
	private static String[] splitCommandName(String name){
		String[] names = new String[2];
		// The most specific extension is tried first, so "run_en.properties" splits as "run" plus
		// "_en.properties" rather than "run_en" plus ".properties".
		for (String ext : extensions) {
			if (name.endsWith(ext)) {
				names[1] = ext;
				names[0] = name.substring(0, name.length() - ext.length());
				break;
			}
		}
		return names;
	}

}
