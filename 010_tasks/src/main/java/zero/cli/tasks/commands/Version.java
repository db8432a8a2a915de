package zero.cli.tasks.commands;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.peers.cli.CLIProject;
import zero.cli.tasks.process.ExternalProcess;
import zero.cli.tasks.process.ExternalProcessException;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Manager;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.context.zones.EventZoneHandler;
import zero.core.context.zones.ZoneHandler;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Version information.
 * <p>
 * displays the version information parsed from the cli manifest. It displays
 * the cli version, the dependency list for the cli and the module, and the
 * java version.
 * <p>
 */
public class Version extends ZeroBaseTask {

	/**
	 * class name for logging
	 */
	private static final String CLASS_NAME = Version.class.getCanonicalName();

	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * The module.information label for events and json output
	 */
	public static final String MODULE_INFORMATION = "module.information";

	/**
	 * The module.location label for events and json output
	 */
	public static final String MODULE_LOCATION = "module.location";

	/**
	 * The module.name label for events and json output
	 */
	public static final String MODULE_NAME = "module.name";

	/**
	 * The module.org label for events and json output
	 */
	public static final String MODULE_ORG = "module.org";

	/**
	 * The module.revision label for events and json output
	 */
	public static final String MODULE_REVISION = "module.revision";

	/**
	 * The cli.information label for events and json output
	 */
	public static final String CLI_INFORMATION = "cli.information";

	/**
	 * The dependencies label for events and json output
	 */
	public static final String DEPENDENCIES = "dependencies";

	/**
	 * The cli.version label for events and json output
	 */
	public static final String CLI_VERSION = "cli.version";

	/**
	 * The java.version label for events and json output
	 */
	public static final String JAVA_VERSION = "java.version";

	/**
	 * The java.command label for events and json output
	 */
	public static final String JAVA_COMMAND = "java.command";

	/**
	 * The classpath label for events and json output
	 */
	public static final String CLASSPATH = "classpath";

	/**
	 * The natives label for events and json output
	 */
	public static final String NATIVES = "natives";

	/**
	 * The module label for events
	 */
	public static final String MODULE_LABEL = "zero.cli.tasks";

	/**
	 * The name of the gather information task for events
	 */
	public static final String TASK_NAME = "collectInfo";

	/**
	 * The name of the results parameter for events
	 */
	public static final String TASK_RESULTS = "collectResults";

	/**
	 * The dep.name label for events and json output
	 */
	public static final String DEP_NAME = "name";

	/**
	 * The dep.org label for events and json output
	 */
	public static final String DEP_ORG = "org";

	/**
	 * The dep.rev label for events and json output
	 */
	public static final String DEP_REV = "rev";

	/**
	 * The dep.resolver label for events and json output
	 */
	public static final String DEP_RESOLVER = "resolver";

	/**
	 * The os:name label for events and json output
	 */
	public static final String OS_NAME = "os.name";

	/**
	 * The os:arch label for events and json output
	 */
	public static final String OS_ARCH = "os.arch";

	/**
	 * Display the version and dependencies of the tool.
	 * 
	 * @param args
	 *            the -full&nbsp;option triggers display additional information
	 *            - resolver - path - os.name / os.arch - classpath.cli -
	 *            natives
	 */
	@Override
	public void runTask(List<String> args) {
		final String sourceMethod = "runTask"; //$NON-NLS-1$
		LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod,
				"version"); //$NON-NLS-1$

		try {
			CommandLine parser = new CommandLine();
			parser.setValidOptions(getOptions(), 0);
			parser.parse(args);

			boolean json = parser.hasOption("-json"); //$NON-NLS-1$
			boolean full = parser.hasOption("-full"); //$NON-NLS-1$

			Map<String, Object> results = displayVersion(json, full, args);

			if (json) {
				// The JSON encoding is done here and not in displayVersion, so callers of
				// displayVersion get the map without anything printed.
				try {
					System.out.println(Json.encode(results, true));
				} catch (Exception ex) {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
							ex.getMessage(), ex);
					throw new CliException(ex);
				}
			}
		} catch (CliException ex) {
			// A non-zero exit code already set elsewhere is kept; only a success code is turned
			// into 1.
			if (((Integer) GlobalContext.zget("/config/exitCode", Integer.valueOf(0))).intValue() == 0) { //$NON-NLS-1$
				GlobalContext.zput("/config/exitCode", 1); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Workhorse method for displaying version related information.
	 * 
	 * @param json
	 *            true if the output is JSON, false otherwise
	 * @param full
	 *            true if full information is to be gathered, false otherwise
	 * @param args
	 *            the parsed command arguments
	 * @return a map containing the version information
	 * @throws CliException
	 *             if something goes wrong gathering the information
	 */
	public static Map<String, Object> displayVersion(boolean json,
			boolean full, List<String> args) throws CliException {
		String sourceMethod = "displayVersion"; //$NON-NLS-1$
		Map<String, Object> results = new HashMap<String, Object>();
		File zeroHome = getZeroHomeFile();
		File appRoot = getAppRoot();

		File manifest = ToolsUtils.createFile(zeroHome, "META-INF", "MANIFEST.MF"); //$NON-NLS-1$ //$NON-NLS-2$
		if (manifest.exists()) {
			try {
				Map<String, String> values = ToolsUtils.parseManifest(manifest);
				String version = values.get("Implementation-Version"); //$NON-NLS-1$
				if (json) {
					results.put(CLI_VERSION, version);
				} else {
					LogHelper.log(
							log,
							Level.INFO,
							CLASS_NAME,
							sourceMethod,
							Messages.getString("Version.cliVersion", //$NON-NLS-1$
									version));
				}
			} catch (IOException ex) {
				String msg = Messages.getString("parseManifestIOError", ToolsUtils.getPath(manifest)); //$NON-NLS-1$
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
				throw new CliException(ex);
			}
		}

		// The resolve history of the CLI home is always read; a failure to read it aborts the
		// command, unlike a missing manifest, which is just skipped.
		File history = ZeroHistory.getResolveHistory(getZeroHomeFile());
		Properties props = null;
		try {
			props = ToolsUtils.getProperties(history);
		} catch (IOException ex) {
			String msg = Messages.getString("getPropertiesIOError", ToolsUtils.getPath(history)); //$NON-NLS-1$
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
			throw new CliException(ex);
		}

		displayModuleDependencies(props,
				Messages.getString("Version.cliInformation"), //$NON-NLS-1$
				getZeroHomeFile(), json, CLI_INFORMATION, results, full);

		// Module information is added only when running inside an application other than the CLI
		// home, so in the home directory the output holds only cli.information.
		if (!isZeroHome(appRoot)) {
			history = ZeroHistory.getResolveHistory(appRoot);
			try {
				props = ToolsUtils.getProperties(history);
			} catch (IOException ex) {
				String msg = Messages.getString("getPropertiesIOError", ToolsUtils.getPath(history)); //$NON-NLS-1$
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
				throw new CliException(ex);
			}
			displayModuleDependencies(props,
					Messages.getString("Version.moduleInformation"), //$NON-NLS-1$
					appRoot, json, MODULE_INFORMATION, results, full);
		}

		String javaCmd = getJava();

		if (javaCmd != null) {
			if (json) {
				results.put(JAVA_COMMAND, javaCmd);
			} else {
				LogHelper.log(
						log,
						Level.INFO,
						CLASS_NAME,
						sourceMethod,
						Messages.getString("Version.javaCommand", javaCmd)); //$NON-NLS-1$
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, ""); //$NON-NLS-1$
			}

			List<String> command = new ArrayList<String>();
			command.add(javaCmd);
			command.add("-version"); //$NON-NLS-1$
			try {
				ExternalProcess externalProcess = new ExternalProcess();
				externalProcess.setCommandArgs(command
						.toArray(new String[command.size()]));
				// A non-zero exit from java -version is reported as a warning below, not raised,
				// so the rest of the output is still produced.
				externalProcess.setFailOnError(false);
				externalProcess.execute();

				int status = externalProcess.getExitcode();

				if (status == 0) {
					// java -version writes to stderr; this records whatever the process object
					// captured as its output.
					if (json) {
						results.put(JAVA_VERSION, externalProcess.getOutput()
								.toString());
					} else {
						LogHelper.log(
								log,
								Level.INFO,
								CLASS_NAME,
								sourceMethod,
								externalProcess.getOutput().toString());
						LogHelper.log(log, Level.INFO, CLASS_NAME,
								sourceMethod, ""); //$NON-NLS-1$
					}
				} else {
					LogHelper.log(log, Level.WARNING, CLASS_NAME,
							sourceMethod, Messages.getString(
									"Process.errorRunningCommand", //$NON-NLS-1$
									command.toString(), Integer.valueOf(status)));
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
							externalProcess.getOutput().toString());
				}
			} catch (ExternalProcessException ex) {
				String msg = Messages.getString("invokingIOError", javaCmd); //$NON-NLS-1$
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
				throw new CliException(ex);
			} catch (IOException ex) {
				String msg = Messages.getString("invokingIOError", javaCmd); //$NON-NLS-1$
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
				throw new CliException(ex);
			}
		}

		if (full) {
			Map<String, Object> fullResults = new HashMap<String, Object>();
			// In full mode the basic results are nested one level down under "zero.cli.tasks", so
			// callers reading keys like cli.information must look inside that entry.
			fullResults.put(MODULE_LABEL, results);
			gatherInformation(fullResults, json);
			return fullResults;
		} else {
			return results;
		}
	}

	/**
	 * Display the module information based on a home dir.
	 * 
	 * @param props
	 *            the properties containing the dependencies in the format -
	 *            <code>org#name=revision</code>
	 * @param message
	 *            the message describing the information
	 * @param home
	 *            the home directory
	 */
	public static void displayModuleDependencies(Properties props,
			String message, File home) {
		displayModuleDependencies(props, message, home, false, "", null, false); //$NON-NLS-1$
	}

	/**
	 * Display the module information based on a home dir.
	 * 
	 * @param props
	 *            the properties containing the dependencies in the format -
	 *            <code>org#name=revision</code>
	 * @param message
	 *            the message describing the information
	 * @param home
	 *            the home directory
	 * @param json
	 *            true if the output is JSON, false otherwise
	 * @param label
	 *            the label for coding the output
	 * @param results
	 *            the map to store the results
	 * @param full
	 *            true if full information is required, false otherwise
	 */
	public static void displayModuleDependencies(Properties props,
			String message, File home, boolean json, String label,
			Map<String, Object> results, boolean full) {
		// Every CliException raised inside is swallowed, so a failure here leaves the label out of
		// the results rather than stopping the command.
		try {
			final String sourceMethod = "displayModuleDependencies"; //$NON-NLS-1$

			// The three-argument overload passes a null results map, which is safe only because it
			// also sets json to false, so results is never written.
			if (home == null) {
				if (!json) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
							Messages.getString("Zero.requiredParameter", "home")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return;
			}

			File resolvedPropertiesFile = ToolsUtils.getZeroResolvedProperty(home);

			Properties resolvedProperties = null;
			if (resolvedPropertiesFile.exists()) {
				try {
					resolvedProperties = ToolsUtils.getProperties(resolvedPropertiesFile);
				} catch (IOException ex) {
					LogHelper.log(
							log,
							Level.FINER,
							CLASS_NAME,
							sourceMethod,
							"Could not load the resolved properties {0}", new Object[] { ToolsUtils.getPath(resolvedPropertiesFile) }, ex); //$NON-NLS-1$
					resolvedProperties = null;
				}
			}

			Map<String, Object> moduleResults = new HashMap<String, Object>();
			Map<String, String> resolvers = null;
			// home is already known to be non-null here, so this guard always passes.
			if (home != null) {
				try {
					// If the resolver map cannot be built, resolvers stays null and every
					// dependency shows resolver "unknown".
					resolvers = getResolverMap(home);
				} catch (CliException ex) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
							"Could not obtain resolver map"); //$NON-NLS-1$
				} catch (IOException ex) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
							"Could not obtain resolver map"); //$NON-NLS-1$
				}
			}

			List<Map<String, String>> jsonDep = new ArrayList<Map<String, String>>();
			List<String> deps = new ArrayList<String>();
			if (!json) {
				LogHelper.log(log, Level.INFO, CLASS_NAME,
						"displayModuleDependencies", message); //$NON-NLS-1$
			}
			CLIProject project = new CLIProject();
			try {
				project.setRootDir(home);
				Dependency dep = new Dependency(project.getOrg(),
						project.getModule(), project.getRevision());
				if (json) {
					moduleResults.put(MODULE_NAME, dep.getName());
					moduleResults.put(MODULE_ORG, dep.getOrg());
					moduleResults.put(MODULE_REVISION, dep.getRevision());
					moduleResults.put(MODULE_LOCATION, ToolsUtils.getPath(home));
				} else {
					LogHelper.log(
							log,
							Level.INFO,
							CLASS_NAME,
							"displayModuleDependencies", "\t" + Messages.getString("Version.moduleName", dep.getName())); //$NON-NLS-1$ //$NON-NLS-2$
					LogHelper.log(
							log,
							Level.INFO,
							CLASS_NAME,
							"displayModuleDependencies", "\t" + Messages.getString("Version.moduleVersion", dep.getRevision())); //$NON-NLS-1$ //$NON-NLS-2$
					LogHelper.log(
							log,
							Level.INFO,
							CLASS_NAME,
							"displayModuleDependencies", "\t" + Messages.getString("Version.moduleLocation", ToolsUtils.getPath(home))); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (SAXException ex) {
				// module details unavailable, skip
			} catch (IOException ex) {
				// module details unavailable, skip
			} catch (ParserConfigurationException ex) {
				// module details unavailable, skip
			} catch (CliException ex) {
				// module details unavailable, skip
			}

			// A history without a modulegroup key puts a null value in JSON and passes null to the
			// text message.
			if (json) {
				moduleResults.put("modulegroup", //$NON-NLS-1$
						props.getProperty("modulegroup")); //$NON-NLS-1$
			} else {
				LogHelper.log(
						log,
						Level.INFO,
						CLASS_NAME,
						"displayModuleDependencies", "\t" + Messages.getString("Version.moduleGroup", props.getProperty("modulegroup"))); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// Every key except modulegroup is read as "org#name" with its value as the revision,
			// giving an entry like org#name=1.0 as org:name:1.0.
			Set<?> keys = props.keySet();
			for (Iterator<?> iterator = keys.iterator(); iterator.hasNext();) {
				String key = ((Object) iterator.next()).toString();
				if (!key.equals("modulegroup")) { //$NON-NLS-1$

					// construct the dependency
					Dependency dep = new Dependency(key);
					Dependency resolvedDep = new Dependency(dep.getOrg(),
							dep.getName(), props.getProperty(key.toString()));

					// determine the resolver
					String resolverName = "unknown";
					try {
						resolverName = getResolver(resolvedDep, resolvers);
					} catch (Exception ex) {
						LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
								"Could not determine resolver for depenendency {0}", new Object[] { dep.getOrgName() }); //$NON-NLS-1$
					}

					// add the dependency info
					if (json) {
						Map<String, String> depMap = new HashMap<String, String>();
						depMap.put(DEP_NAME, resolvedDep.getName());
						depMap.put(DEP_ORG, resolvedDep.getOrg());
						depMap.put(DEP_REV, resolvedDep.getRevision());
						depMap.put(DEP_RESOLVER, resolverName);

						if (resolvedProperties != null) {
							// The path in the resolved properties is looked up by dependency name
							// alone, so two dependencies with the same name in different orgs
							// share one path.
							String path = resolvedProperties.getProperty(resolvedDep
									.getName());
							if (path != null) {
								depMap.put("path", path); //$NON-NLS-1$
							}
						}

						jsonDep.add(depMap);
					} else {
						String depLine = resolvedDep.getOrg() + ":" //$NON-NLS-1$
								+ resolvedDep.getName() + ":" //$NON-NLS-1$
								+ resolvedDep.getRevision();
						// The resolver is shown only when one was found; with full it goes on its
						// own indented line, otherwise in brackets, as "org:name:1.0 (local)".
						if (!resolverName.equals("unknown")) { //$NON-NLS-1$
							if (full) {
								depLine += (" \n\t\t\t" + Messages.getString("Version.resolver", resolverName)); //$NON-NLS-1$ //$NON-NLS-2$
							} else {
								depLine += (" (" + resolverName + ")"); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}

						if (full && resolvedProperties != null) {
							String path = resolvedProperties.getProperty(resolvedDep.getName());
							if (path != null) {
								depLine += (" \n\t\t\t" + Messages.getString("Version.path", path)); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
						deps.add(depLine);
					}
				}
			}
			if (!json) {
				LogHelper.log(log, Level.INFO, CLASS_NAME,
						"displayModuleDependencies", ""); //$NON-NLS-1$ //$NON-NLS-2$

				// Only the text lines are sorted; the JSON list keeps the iteration order of the
				// properties, which is not defined.
				Collections.sort(deps);

				LogHelper.log(
						log,
						Level.INFO,
						CLASS_NAME,
						"displayModuleDependencies", "\t" + Messages.getString("Version.dependencies")); //$NON-NLS-1$ //$NON-NLS-2$
				for (String dep : deps) {
					LogHelper.log(log, Level.INFO, CLASS_NAME,
							"displayModuleDependencies", "\t\t" + dep); //$NON-NLS-1$ //$NON-NLS-2$
				}
				LogHelper.log(log, Level.INFO, CLASS_NAME,
						"displayModuleDependencies", ""); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				moduleResults.put(DEPENDENCIES, jsonDep);
				// Under JSON the module block is stored under the given label; a second call with
				// the same label would replace it.
				results.put(label, moduleResults);
			}

			// os.name, os.arch, natives and classpath go into the top-level results, not the
			// module block, so with both CLI and module information the module's values overwrite
			// the CLI's.
			if (full) {
				try {
					if (json) {
						results.put(OS_NAME, ToolsUtils.getOsName());
						results.put(OS_ARCH, ToolsUtils.getOsArch());
					} else {
						LogHelper.log(
								log,
								Level.INFO,
								CLASS_NAME,
								sourceMethod,
								"\t" + Messages.getString("Version.osNameArch", ToolsUtils.getOsName(), ToolsUtils.getOsArch())); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} catch (IOException ex) {
					if (log.isLoggable(Level.FINE)) {
						LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
								"could not determine os.name or os.arch"); //$NON-NLS-1$
					}
				}

				if (resolvedProperties != null) {
					/*
					 * display the natives path
					 */
					String natives = resolvedProperties
							.getProperty("natives"); //$NON-NLS-1$
					if (natives != null && natives.length() > 0) {
						// The lists are split on the platform path separator, ':' on Unix and ';'
						// on Windows, so a file written on another platform would not split
						// correctly.
						List<String> paths = ToolsUtils.split(natives,
								File.pathSeparator);
						if (json) {
							results.put(NATIVES, paths);
						} else {
							message = Messages.getString("Version.natives", //$NON-NLS-1$
									natives);
							LogHelper.log(log, Level.INFO, CLASS_NAME,
									sourceMethod, "\t" + message); //$NON-NLS-1$
							for (String path : paths) {
								LogHelper.log(log, Level.INFO, CLASS_NAME,
										sourceMethod, "\t\t" + path); //$NON-NLS-1$
							}
							LogHelper.log(log, Level.INFO, CLASS_NAME,
									sourceMethod, ""); //$NON-NLS-1$
						}
					}

					/*
					 * display the classpath.cli path
					 */
					String classpath = resolvedProperties
							.getProperty("classpath.cli"); //$NON-NLS-1$
					if (classpath != null && classpath.length() > 0) {
						List<String> paths = ToolsUtils.split(classpath,
								File.pathSeparator);
						if (json) {
							results.put(CLASSPATH, paths);
						} else {
							message = Messages.getString("Version.classpath", //$NON-NLS-1$
									classpath);
							LogHelper.log(log, Level.INFO, CLASS_NAME,
									sourceMethod, "\t" + message); //$NON-NLS-1$
							for (String path : paths) {
								LogHelper.log(log, Level.INFO, CLASS_NAME,
										sourceMethod, "\t\t" + path); //$NON-NLS-1$
							}
							LogHelper.log(log, Level.INFO, CLASS_NAME,
									sourceMethod, ""); //$NON-NLS-1$
						}
					}
				}
			}
		} catch (CliException ex) {
			// ignore
		}
	}

	@Override
	protected void displaySuccessMessage() {
	}

	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.version"); //$NON-NLS-1$
	}

	/**
	 * Get the java command to be used to execute the java -version command.
	 * 
	 * @return the java command
	 */
	public static String getJava() {
		// Four places are tried in order: bin/java and bin/java.exe under java.home, then the same
		// under its parent, which covers a JRE nested inside a JDK.
		String javaHome = System.getProperty("java.home"); //$NON-NLS-1$
		String javaCmd = javaHome + File.separator + "bin" + File.separator + "java"; //$NON-NLS-1$ //$NON-NLS-2$
		
		// standard java installation
		if (new File(javaCmd).exists()) {
			return javaCmd;
		}
		
		javaCmd = javaCmd + ".exe"; //$NON-NLS-1$
		if (new File(javaCmd).exists()) {
			return javaCmd;
		}
		
		// try the parent of java.home
		javaCmd = javaHome + File.separator + ".." + File.separator + "bin"  //$NON-NLS-1$ //$NON-NLS-2$
				+ File.separator + "java"; //$NON-NLS-1$
		if (new File(javaCmd).exists()) {
			return javaCmd;
		}
		
		javaCmd = javaCmd + ".exe"; //$NON-NLS-1$
		if (new File(javaCmd).exists()) {
			return javaCmd;
		}
		
		// With no launcher found, the java command and version are left out of the output without
		// an error.
		return null;
	}

	/**
	 * Get the valid options for this command.
	 * 
	 * @return the options
	 */
	protected List<String> getOptions() {
		List<String> options = new ArrayList<String>();
		options.add("-full"); //$NON-NLS-1$
		options.add("-json"); //$NON-NLS-1$
		return options;
	}

	/**
	 * Print a message to stdout for JSON output, or to the log otherwise.
	 * 
	 * @param message
	 *            the message
	 * @param json
	 *            true if the output is JSON, false otherwise
	 */
	protected void printMessage(String message, boolean json) {
		if (json) {
			System.out.println(message);
		} else {
			LogHelper.log(log, Level.INFO, CLASS_NAME, "printMessage", message); //$NON-NLS-1$
		}
	}

	/**
	 * Get the resolver for a dependency, using a resolver map.
	 * 
	 * @param dep
	 *            the dependency
	 * @param resolvers
	 *            the resolver map
	 * @return the resolver name
	 * @throws TransformerException
	 *             if the transformation fails
	 * @throws TransformerConfigurationException
	 *             if the transform is not configured
	 * @throws CliException
	 *             if some other error occurs
	 */
	protected static String getResolver(Dependency dep,
			Map<String, String> resolvers) throws TransformerException,
			TransformerConfigurationException, CliException {
		String result = "unknown"; //$NON-NLS-1$

		if (resolvers != null) {
			// An exact match on the dependency's string form is tried first; otherwise each key is
			// parsed and compared with equals, and the last equal entry wins.
			String resolverFromMap = resolvers.get(dep.toString());
			if (resolverFromMap != null) {
				result = resolverFromMap;
			} else {
				for (Map.Entry<String, String> entry : resolvers.entrySet()) {
					Dependency entryDep = new Dependency(entry.getKey());
					if (dep.equals(entryDep)) {
						result = entry.getValue();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Get the resolver map, in JSON format, in the form module:version -> resolver
	 * @param rootDir the module root dir
	 * @return the resolver map
	 * @throws IOException
	 * @throws CliException
	 */
	@SuppressWarnings("unchecked")
	protected static Map<String, String> getResolverMap(File rootDir) throws IOException,
			CliException {
		String sourceMethod = "getResolverMap"; //$NON-NLS-1$

		Map<String, String> map = null;
		Dependency dep = new Dependency();
		CLIProject cliProject = new CLIProject();

		try {
			cliProject.setRootDir(rootDir);
			// If the project file cannot be read, dep stays empty and getReport falls back to the
			// last .xml report in the directory.
			dep = new Dependency(cliProject.getOrg(), cliProject.getModule(), cliProject.getRevision());
		} catch (Exception ex) {
			LogHelper
					.log(log, Level.FINER,
							CLASS_NAME,
							sourceMethod,
							"Could not use the ivy file to determine the current module"); //$NON-NLS-1$
		}

		File configDir = Manager.getConfigHome(getZeroHomeFile());
		if (configDir.exists()) {
			File style = new File(configDir, "zero-report-json.xsl"); //$NON-NLS-1$
			if (style.exists()) {
				// The stylesheet is compiled on each call; with no config dir or no stylesheet the
				// method returns null and no resolvers are shown.
				TransformerFactory tf = TransformerFactory.newInstance();
				Source xsltSource = new StreamSource(style);
				Object decoded;

				try {
					OutputStream stream = new ByteArrayOutputStream();
					// getReport may return null when no report exists; what IvyUtils.getDocument
					// does with null decides whether this fails.
					File report = getReport(rootDir, dep);
					Source source = new DOMSource(IvyUtils.getDocument(report));
					Result result = new StreamResult(stream);
					Templates transformation = tf.newTemplates(xsltSource);
					Transformer transformer = transformation.newTransformer();
					transformer.transform(source, result);

					String jsonResult = stream.toString();

					decoded = Json.decode(jsonResult);
					// Only a JSON object becomes the resolver map; any other decoded shape leaves
					// the map null.
					if (decoded instanceof Map) {
						map = (Map<String, String>) decoded;
					}
				} catch (TransformerConfigurationException ex) {
					String msg = Messages
							.getString("Version.cantConvertReport"); //$NON-NLS-1$
					LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
							msg, ex);
					throw new CliException(ex);
				} catch (SAXException ex) {
					String msg = Messages
							.getString("Version.cantConvertReport"); //$NON-NLS-1$
					LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
							msg, ex);
					throw new CliException(ex);
				} catch (ParserConfigurationException ex) {
					String msg = Messages
							.getString("Version.cantConvertReport"); //$NON-NLS-1$
					LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
							msg, ex);
					throw new CliException(ex);
				} catch (TransformerException ex) {
					String msg = Messages
							.getString("Version.cantConvertReport"); //$NON-NLS-1$
					LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
							msg, ex);
					throw new CliException(ex);
				}
			}
		}

		return map;
	}
	
	/**
	 * Get the report for the dependency, or the last xml report found if none
	 * matches.
	 * @param dir the root directory
	 * @param dependency the dependency
	 * @return the report file, null if none can be located
	 */
	private static File getReport(File dir, Dependency dependency) {
		File result = null;

		File reportsDir = ToolsUtils.createFile(dir, "reports"); //$NON-NLS-1$
		if (reportsDir.exists()) {
			String[] files = reportsDir.list();

			// An empty list from list() gives no report; a null from list(), when the path is not
			// a listable directory, would throw NullPointerException here.
			for (String file : files) {
				if (file.endsWith(".xml")) { //$NON-NLS-1$
					// Every .xml file seen is kept as the fallback, so with no prefix match the
					// last .xml in list() order is returned, and that order is not defined.
					result = new File(reportsDir, file);
					// The match is a prefix test on "org-name", so for org "a" and name "b" a file
					// "a-bc.xml" also matches; the first match in list() order wins.
					if (result.getName().startsWith(
							dependency.getOrg() + "-" + dependency.getName())) { //$NON-NLS-1$
						return result;
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Notify registered event listeners so they can add additional information
	 * to the results map.
	 * @param jsonResults the json results
	 * @param json the json flag indicating output format
	 */
	@SuppressWarnings("unchecked")
	private static void gatherInformation(Map<String, Object> jsonResults, boolean json) {

		EventZoneHandler eventZoneHandler = null;
		Map<String, Object> previousEventZoneMap = null;

		try {
			List<String> args = new ArrayList<String>();
			if (json) {
				args.add("-json"); //$NON-NLS-1$
			}
			eventZoneHandler = (EventZoneHandler) GlobalContext.getContext()
					.getZoneRegistry().getZoneHandler("event"); //$NON-NLS-1$
			// The current event zone is taken down and its data kept, so the listeners see only
			// the data built below; the finally block restores it.
			previousEventZoneMap = eventZoneHandler
					.deactivate(ZoneHandler.DataSettlement.RETURN);

			HashMap<String, Object> data = new HashMap<String, Object>();
			String task = TASK_NAME;
			data.put("task", task); //$NON-NLS-1$
			data.put("args", args); //$NON-NLS-1$
			data.put("apphome", getAppRoot()); //$NON-NLS-1$
			data.put(TASK_RESULTS, jsonResults);

			String eventName = "cliTask"; //$NON-NLS-1$
			eventZoneHandler.activate(data);
			GlobalContext.zput("/event/_name", //$NON-NLS-1$
					eventName);
			try {
				// Listeners receive the same jsonResults map and add to it in place, which is how
				// their information reaches the returned fullResults.
				EventEngine.fire(eventName, data, new EventDispatcher());
			} catch (FileNotFoundException ex) {
				// swallow
			} catch (NoSuchMethodException ex) {
				// swallow
			}
		} finally {
			// The zone is put back even when firing throws, but only if the handler was obtained;
			// activate is still called when deactivate itself failed, passing a null map.
			if (eventZoneHandler != null) {
				eventZoneHandler.activate(previousEventZoneMap);
			}
		}
	}
	
	/**
	 * Get the module and tool dependencies.
	 * @return the dependencies
	 * @throws CliException if the version command cannot be run
	 */
	public static List<Dependency> getDependencies() throws CliException {
		/*
		 * build the list of dependencies from the json
		 */
		List<Dependency> dependencies = new ArrayList<Dependency>();
		dependencies.addAll(getModuleDependencies());
		dependencies.addAll(getCliDependencies());
		return dependencies;
	}
	
	/**
	 * Get the module dependencies.
	 * @return the dependencies
	 * @throws CliException if the version command cannot be run
	 */
	@SuppressWarnings("unchecked")
	public static List<Dependency> getModuleDependencies() throws CliException {

		/*
		 * build the list of dependencies from the json
		 */
		List<Dependency> dependencies = new ArrayList<Dependency>();
		// This runs the whole version gathering in JSON mode, including the java -version
		// subprocess, only to read the dependency list; json=true keeps it from logging.
		Map<String, Object> versionMap = Version.displayVersion(
				true, false, null);

		// displayVersion never returns null, so this check always passes; an empty map just yields
		// an empty list.
		if (versionMap != null) {
			Object obj = versionMap.get(Version.MODULE_INFORMATION);
			if (obj != null && obj instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) obj;

				obj = map.get(Version.DEPENDENCIES);
				if (obj != null && obj instanceof List) {
					List<Map<String, Object>> deps = (List<Map<String, Object>>) obj;
					for (Map<String, Object> dep : deps) {
						// A dependency entry missing org, name or rev would throw
						// NullPointerException on toString.
						Dependency dependency = new Dependency(dep.get(
								Version.DEP_ORG).toString(), dep.get(
								Version.DEP_NAME).toString(), dep.get(
								Version.DEP_REV).toString());
						// Duplicates are dropped by Dependency.equals, keeping first-seen order;
						// contains makes this quadratic in the number of dependencies.
						if (!dependencies.contains(dependency)) {
							dependencies.add(dependency);
						}
					}
				}
			}
		}
		
		return dependencies;
	}
	
	/**
	 * Get the cli dependencies.
	 * @return the dependencies
	 * @throws CliException if the version command cannot be run
	 */
	@SuppressWarnings("unchecked")
	public static List<Dependency> getCliDependencies() throws CliException {

		/*
		 * build the list of dependencies from the json
		 */
		List<Dependency> dependencies = new ArrayList<Dependency>();
		// As in getModuleDependencies, the full gathering runs again here, so getDependencies
		// spawns java -version twice.
		Map<String, Object> versionMap = Version.displayVersion(
				true, false, null);

		if (versionMap != null) {
			Object obj = versionMap.get(Version.CLI_INFORMATION);
			if (obj != null && obj instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) obj;

				obj = map.get(Version.DEPENDENCIES);
				if (obj != null && obj instanceof List) {
					List<Map<String, Object>> deps = (List<Map<String, Object>>) obj;
					for (Map<String, Object> dep : deps) {
						Dependency dependency = new Dependency(dep.get(
								Version.DEP_ORG).toString(), dep.get(
								Version.DEP_NAME).toString(), dep.get(
								Version.DEP_REV).toString());
						if (!dependencies.contains(dependency)) {
							dependencies.add(dependency);
						}
					}
				}
			}
		}
		
		return dependencies;
	}

}
