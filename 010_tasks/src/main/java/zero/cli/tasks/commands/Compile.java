/*
 * Compiles the Java sources under a module's java directory into its classes directory by running
 * an external compiler. The compiler is either javac from the running JDK or, with -ecj, an ECJ
 * jar started by the java launcher. compile writes compiler argument files into a temporary
 * directory: one with pass-through options plus classpath and output directory, one with quoted
 * source paths. It then runs the compiler and stores its exit code at /config/exitCode in the
 * global context. The temporary directory is deleted on every path, including the early returns.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.process.ExternalProcess;
import zero.cli.tasks.process.ExternalProcessException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Compile extends ZeroBaseTask {
	private static final String OPTION_AT = "-@";
	/**
	 * Path to an ECJ jar; when present it replaces javac.
	 */
	private static final String OPTION_ECJ = "-ecj";

	private static final String CLASS_NAME = Compile.class.getName();
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Set from buildOptionsFile; true when only -version, -help or -X output is requested, so no
	 * sources are listed and classes is left untouched.
	 */
	private boolean informationOnly;

	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.compile");
	}

	/**
	 * Failures become an exit code rather than an exception: a nonzero code already stored is
	 * kept, otherwise 1 is stored. The CliException throw sites in this document all log before
	 * throwing.
	 */
	@Override
	public void runTask(List<String> args) {
		final String METHOD_NAME = "runTask";
		try {
			compile(args);
		} catch (IOException ex) {
			if (((Integer)GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}

			LogHelper.log(	LOGGER,  
					Level.SEVERE,  
					CLASS_NAME,  
					METHOD_NAME,  
					Messages.getString("Compile.ioException", ex), 
					ex);
		} catch (InterruptedException ex) {
			if (((Integer)GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}

			LogHelper.log(	LOGGER,  
					Level.SEVERE,  
					CLASS_NAME,  
					METHOD_NAME,  
					Messages.getString("Compile.interruptedException", ex), 
					ex);
		} catch (CliException ex) {
			if (((Integer)GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		}
	}

	private void compile(List<String> args) throws CliException, IOException, InterruptedException {
		final String METHOD_NAME = "compile";
		
		CommandLine parser = new CommandLine();
		// With validation off, any compiler option such as -nowarn is accepted; the list below
		// only marks options this task consumes and keeps out of the options file.
		parser.setValidateOptions(false);
		List<String> options = new ArrayList<>();
		
		options.add(OPTION_AT);
		options.add(CliOptions.OPTION_ARG);
		options.add(OPTION_ECJ);

		// Zero positional words are required, so a bare word like 'Foo.java' makes parse throw.
		parser.setValidOptions(options, 0);
		parser.parse(args);

		String ecj = parser.getOption(OPTION_ECJ);
		String[] javac = (ecj == null) ? getJavac() : getECJCommand(ecj);

		File appRootDir = getAppRoot();
		if (null == appRootDir) {
			LogHelper.log(	LOGGER, 
					Level.SEVERE, 
					CLASS_NAME, 
					METHOD_NAME, 
					Messages.getString("Compile.currDirNotSet"));
			throw new CliException(Messages.getString("Compile.currDirNotSet"));
		}
		
		boolean _isZeroHome= isZeroHome(appRootDir);	//only runs inside a module, not in zero home
		if (_isZeroHome) {
			String msg = Messages.getString("Zero.moduleCommandOnly", getCommand());
			LogHelper.log(	LOGGER, 
					Level.SEVERE, 
					CLASS_NAME,
					METHOD_NAME,
					msg);
			throw new CliException(msg);
		}
		
		// Every generated file lives here; the finally block removes the directory even after the
		// early returns.
		File tempDir = ToolsUtils.getTempDir();
		try {
			// Named after the module directory, so module 'app' gives 'app.options'; a stale copy
			// that cannot be deleted stops the task.
			File optionFile = new File(tempDir, appRootDir.getName() + ".options");
			if ((optionFile.exists()) && (!optionFile.delete())) {
				LogHelper.log(	LOGGER, 
						Level.WARNING, 
						CLASS_NAME,  
						METHOD_NAME,  
						Messages.getString("Zero.deleteFailed",ToolsUtils.getPath(optionFile)));		
				
				throw new CliException();
			}

			File classesDir = new File(appRootDir, "classes");

			// Must run first, because its result decides whether sources are listed and classes
			// rebuilt.
			informationOnly = buildOptionsFile(optionFile, parser, options, appRootDir, classesDir);

			File srcNamesFile = null;
			if (!informationOnly) {
				File srcDir = new File(appRootDir, "java");
				// A missing java directory ends the task with an info message, leaving the exit
				// code and classes untouched.
				if (!srcDir.exists()) {
						LogHelper.log(	LOGGER, 
								Level.INFO,
								CLASS_NAME, 
								METHOD_NAME, 
								Messages.getString("Compile.nothingToCompile", ToolsUtils.getPath(srcDir)));		
					return;
				}

				// classes is wiped and recreated so outputs of earlier builds do not survive.
				ToolsUtils.deleteDir(classesDir);
				ToolsUtils.mkdirs(classesDir);
			// Copy all non-java resources into the classes directory
				List<File> files = ToolsUtils.listFiles(srcDir, null, true);
				for (File f : files) {
					if (f.getName().endsWith(".java")) continue;
					ToolsUtils.copyFile(f, srcDir, classesDir);
				}

				FileFilter javaFileFilter = new FileFilter() {

					@Override
					public boolean accept(File f) {
						return f.getName().endsWith(".java");
					}
				};
				List<File> javaFiles = ToolsUtils.listFiles(srcDir, javaFileFilter, true);
				// By now classes holds only the copied resources, so a tree without .java files
				// still refreshes them.
				if (javaFiles.isEmpty()) {
					LogHelper.log(	LOGGER, 
							Level.INFO,
							CLASS_NAME, 
							METHOD_NAME, 
							Messages.getString("Compile.nothingToCompile", ToolsUtils.getPath(srcDir)));		
					return;
				}

				List<String> javaNames = new ArrayList<>(javaFiles.size());
				for (File javaFile : javaFiles) {
					javaNames.add(javaFile.getCanonicalPath().replace('\\', '/'));
				}
								
				// One quoted path per line, e.g. "/work/app/java/a/B.java", so a path containing
				// spaces stays one argument.
				srcNamesFile = new File(tempDir, appRootDir.getName() + ".srcNames");
				if ((srcNamesFile.exists()) && (!srcNamesFile.delete())) {
					LogHelper.log(	LOGGER,  
							Level.WARNING,  
							CLASS_NAME, 
							METHOD_NAME,  
							Messages.getString("Zero.couldNotCreateDirectory", 
									ToolsUtils.getPath(srcNamesFile)));		
					throw new CliException();
				}
				StringBuilder sb = new StringBuilder();
				for (String javaName : javaNames) {
					sb.append("\"");
					sb.append(javaName);
					sb.append("\"");
					sb.append("\n");
				}
				String srcNamesFileContents = sb.toString();
				LogHelper.log(	LOGGER, 
						Level.FINEST, 
						CLASS_NAME,
						METHOD_NAME,
						"Compile options : {0}",
						new Object[] { srcNamesFileContents });		

				ToolsUtils.writeContents(srcNamesFile, sb.toString());
			}

			// Order: compiler words, the -@ file if it exists, the generated options file, then
			// the source list, which information-only runs leave out. Example: javac
			// @/tmp/x/app.options @/tmp/x/app.srcNames.
			List<String> compileCommand = new ArrayList<>();

			Collections.addAll(compileCommand, javac);

			String at = parser.getOption(OPTION_AT);
			if (at != null) {
				File compileOptions = new File(at);
				// A bare -@ holds DEFAULT, so it names a file called _DEFAULT_ and is usually
				// skipped here.
				if (compileOptions.exists()) {
					compileCommand.add("@" + compileOptions.getCanonicalPath());
				}
			}

			compileCommand.add("@" + optionFile.getCanonicalPath());

			if ((!informationOnly) && (srcNamesFile != null)) {
				compileCommand.add("@" + srcNamesFile.getCanonicalPath());
			}

			StringBuilder commandString = new StringBuilder("");
			for (String commandWord : compileCommand) {
				commandString.append(commandWord);
				commandString.append(" ");
			}
			
			LogHelper.log(	LOGGER, 
					Level.INFO, 
					CLASS_NAME, 
					METHOD_NAME,
					Messages.getString("Compile.command", commandString.toString()));				

				try {
					ExternalProcess externalProcess = new ExternalProcess();

					externalProcess.setFailOnError(false);

					externalProcess.setCommandArgs(compileCommand.toArray(new String[compileCommand.size()]));				

					externalProcess.execute();

					String output = externalProcess.getOutput();
					LogHelper.log(LOGGER, Level.INFO,CLASS_NAME, METHOD_NAME, output);
											
					// The compiler's own exit code replaces any stored value; an
					// ExternalProcessException stores 1 instead.
					GlobalContext.zput("/config/exitCode", externalProcess.getExitcode());
				} catch (ExternalProcessException ex) {
					GlobalContext.zput("/config/exitCode", 1);
				}

			} finally {
				if ((tempDir != null) && tempDir.exists())
					ToolsUtils.deleteDir(tempDir);
			}
		}

	/**
	 * Tries java.home/bin/javac, then the same with '.exe', then java.home/../bin/javac and its
	 * '.exe' form. For example, java.home /opt/jdk/jre leads to /opt/jdk/bin/javac. Returns a
	 * one-element command array or throws when all four are missing.
	 */
	public static String[] getJavac() throws CliException {
		final String METHOD_NAME = "getJavac";
		String javaHome = System.getProperty("java.home");

		String javac = javaHome + File.separator + "bin" + File.separator + "javac";		
		if (!new File(javac).exists()) {
			javac = javac + ".exe";
			if (!new File(javac).exists()) {
				javac = javaHome + File.separator + ".." + File.separator + "bin" + File.separator + "javac";
				if (!new File(javac).exists()) {
					javac = javac + ".exe";
					if (!new File(javac).exists()) {
						LogHelper.log(LOGGER, 
								Level.SEVERE, 
								CLASS_NAME,
								METHOD_NAME, 
								Messages.getString("Compile.noJavac", javaHome + File.separator + "bin"));		
						throw new CliException("javac was not found");
					}
				}
			}
		}

		return new String[] { javac };
	}
	/**
	 * Builds 'java -jar <absolute ecj path> -<spec version>', e.g. '-1.8', with '1.5' used when
	 * java.specification.version is unset; the launcher (plain or '.exe') and the jar must both
	 * exist or a CliException is thrown.
	 */
	private String[] getECJCommand(String ecjJar) throws CliException {
		final String METHOD_NAME = "getECJCommand";
		String javaHome = System.getProperty("java.home");

		String javaCmd = javaHome + File.separator + "bin" + File.separator + "java";
		if (!new File(javaCmd).exists()) {
			String javaWin = javaCmd + ".exe";
			if (!new File(javaWin).exists()) {
				LogHelper.log(LOGGER, 
						Level.SEVERE, 
						CLASS_NAME,  
						"getECJCommand", 
						Messages.getString("Zero.fileNotFound"),
						javaCmd);		
				throw new CliException("Cannot find java executable " + javaCmd);
			}
			javaCmd = javaWin;
		}

		File ecjFile = new File(ecjJar);
		if (!ecjFile.exists()) {
			LogHelper.log(LOGGER, 
					Level.SEVERE,
					CLASS_NAME,  
					"getECJCommand", 
					Messages.getString("Zero.fileNotFound"),
					ecjFile.getAbsolutePath());		
			throw new CliException("Cannot find ecjjar " + ecjFile.getAbsolutePath());
		}

		String javaVersion = System.getProperty("java.specification.version", "1.5");
		return new String[] { javaCmd,  "-jar",  ecjFile.getAbsolutePath(), "-" + javaVersion};
	}

	/**
	 * Writes one compiler option per line and returns whether the run is information-only. -arg
	 * values come first, verbatim, then every unconsumed option in HashMap order. -version, -help
	 * or -X, given directly or through -arg, skip the resolved-properties check and the classpath
	 * and -d lines. Otherwise the resolved properties file must exist, and classpath.cli feeds a
	 * line like -classpath "a.jar:b.jar".
	 */
	private boolean buildOptionsFile(File optionFile, CommandLine parser, List<String> options, File appRootDir, File classesDir) throws CliException, IOException {
		final String METHOD_NAME = "buildOptionsFile";
		StringBuilder sb = new StringBuilder();

		List<String> informationOnlyOptions = new ArrayList<>();
		informationOnlyOptions.add("-version");
		informationOnlyOptions.add("-help");
		informationOnlyOptions.add("-X");

		boolean informationOnly = false;

		// Each -arg occurrence gives one line: -arg=-g -arg=-nowarn writes '-g' then '-nowarn'.
		List<String> compileArgs = parser.getOptionList(CliOptions.OPTION_ARG);
		if ((compileArgs != null) && (compileArgs.size() > 0)) {
			for (String compileArg : compileArgs) {
				if (informationOnlyOptions.contains(compileArg)) {
					informationOnly = true;
				}
				sb.append(compileArg);
				sb.append("\n");
			}
		}

		for (Map.Entry<String, List<String>> entry : parser.getOptionsList().entrySet()) {
			// Options this task consumes (-@, -arg, -ecj) never reach the file; -encoding=UTF-8 is
			// written as typed, 'name=value'.
			if (!options.contains(entry.getKey())) {
				List<String> values = entry.getValue();

				for (String value : values) {
					sb.append(entry.getKey());

					if (informationOnlyOptions.contains(entry.getKey())) {
						informationOnly = true;
					}

					// A bare option carries DEFAULT, which is never written; only real values get
					// '=value'.
					if (!CliOptions.DEFAULT.equals(value)) {
						sb.append("=");
						sb.append(value);
					}
					sb.append("\n");
				}
			}
		}

		if (!informationOnly) {
			File propFile = ToolsUtils.getZeroResolvedProperty(appRootDir);
			if (!propFile.exists()) {
				LogHelper.log(LOGGER, 
						Level.WARNING, 
						CLASS_NAME, 
						METHOD_NAME, 
						Messages.getString("Compile.mustResolve"));		
				throw new CliException();
			}

			Properties props = ToolsUtils.getProperties(propFile);
			String classpath = props.getProperty("classpath.cli");
			sb.append("-classpath \"");
			sb.append(classpath.replace('\\', '/'));
			sb.append("\"");
			sb.append("\n");

			sb.append("-d \"");
			sb.append(classesDir.getCanonicalPath().replace('\\', '/'));
			sb.append("\"");
			sb.append("\n");
		}

		String optionFileContents = sb.toString();
		
		LogHelper.log(	LOGGER, 
				Level.FINEST, 
				CLASS_NAME,
				METHOD_NAME,
				"Compile options : {0}",
				new Object[] { optionFileContents });		

		// Written even for information-only runs, because the compile command always references
		// this file.
		ToolsUtils.writeContents(optionFile, optionFileContents);

		return informationOnly;
	}
}
