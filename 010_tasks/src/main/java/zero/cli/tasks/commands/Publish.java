package zero.cli.tasks.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.repo.management.Publication;
import zero.cli.tasks.repo.management.Publisher;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The zero <b>publish</b> command publishes the artifact and ivy.xml
 * of the current app or module directory, by default to the user home repository.
 * <p>The optional <i>-overwrite</i> arg will cause the existing artifact and
 * ivy.xml to be overwritten.
 * 
 * <p>An artifact file can be given with the "-f" option, and its
 * accompanying ivy file with the "-ivy" option.
 * 
 */
public class Publish extends ZeroBaseTask {
	private static final String CLASS_NAME = Publish.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	private String sharedPath = null;
	private boolean expand = true;
	private String resolver = null;

	/**
	 * Run the task.
	 * 
	 * @param args
	 *            command line arguments
	 */
	@Override
	public void runTask(List<String> args) {
		final String sourceMethod = "runTask";
		LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "publish");
		try {
			CommandLine parser = new CommandLine();
			parser.setValidOptions(getSupportedOptions(), -1);
			parser.parse(args);

			// Errors below have already been logged where they were raised; only the exit code is
			// set here, and only if nothing earlier set a non-zero code.
			publishModule(getRepository(), parser);

		} catch (CliException ex) {
			if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0)
				GlobalContext.zput("/config/exitCode", 1);
		}

	}

	/**
	 * Publishes either the artifact named by -f or the contents of the app's export directory. The
	 * ivy file comes from -ivy, from inside the zip, or from the app's own ivy file, in that order
	 * of preference.
	 */
	public void publishModule(Repository repository, CommandLine parser)
			throws CliException {
		final String sourceMethod = "publishModule";

		File ivyTmpFile = null;
		File tempDir = null;
		try {
			Publisher publisher = new Publisher();
			publisher.setRepository(repository);

			String zipFileOption = parser.getOption("-f");
			// The temp dir is deleted in the finally block, so any ivy file extracted into it is
			// valid only until publish() returns.
			tempDir = ToolsUtils.getTempDir();

			File ivyFile = null;
			String ivyFileOption = parser.getOption("-ivy");
			if (ivyFileOption != null) {
				ivyFile = new File(ivyFileOption);
			}

			// This must be set to something.
			File exportDir = null;

			// set up the appRootDir, ivyFile and/or zipFile
			if (zipFileOption != null) {
				// "_DEFAULT_" means -f was given with no value; that counts as a missing argument,
				// not a file name.
				if ("_DEFAULT_".equals(zipFileOption)) {
					String msg = Messages.getString("Zero.missingRequiredArguments");
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
					throw new CliException();
				}
				File zipFile = new File(zipFileOption);
				if (!zipFile.exists()) {
					String msg = Messages.getString("Publish.zipDoesNotExist", zipFileOption);
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
					throw new CliException();
				}
				try {
					// The zip's parent directory becomes the export dir, so the publisher looks
					// for the artifact next to the zip.
					exportDir = zipFile.getCanonicalFile().getParentFile();
				} catch (IOException ex) {
					String msg = Messages.getString("exportDirIOError");
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
					throw new CliException(ex);
				}

				// An explicit -ivy file takes precedence; only without one is ivy.xml extracted
				// from the zip.
				if (ivyFile == null) {
					// create temporary ivy file
					ivyTmpFile = getIvyFileFromZip(tempDir, zipFile);
					ivyFile = ivyTmpFile;
				}
				LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "publish " + ToolsUtils.getPath(zipFile));
			} else {
				File appRootDir = getAppRoot();
				
				if (appRootDir == null) {
					throw new CliException(Messages.getString("Zero.appDirRequired"));
				}
				LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "publish " + ToolsUtils.getPath(appRootDir));
				
				// publish from export dir
				exportDir = new File(appRootDir, "export");
				if (!exportDir.exists()) {
					String msg = Messages.getString("Zero.exportDirDoesNotExist", 
							ToolsUtils.getPath(exportDir));
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
					throw new CliException();
				}
				// an app root has been set
				// determine if this is a zip; if so, create a local ivy
				if (isPublishZipArtifact(appRootDir)) {
					List<File> zipFiles = getZips(exportDir);
					if (zipFiles.size() == 0) {
						LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, 
								Messages.getString("Publish.mustCallPackage"));
						throw new CliException();
					} else if (zipFiles.size() == 1) {
						// create temporary ivy file
						ivyTmpFile = getIvyFileFromZip(tempDir,
								zipFiles.get(0));
						ivyFile = ivyTmpFile;
					} else {
						LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, 
								Messages.getString("Publish.moreThanOneZip", 
								ToolsUtils.getPath(ToolsUtils.getIvyFile(appRootDir))));
					}
				} 
				
				if (ivyFile == null) {
					ivyFile = ToolsUtils.getIvyFile(appRootDir);
				}
				LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, 
						"publish from export " + ToolsUtils.getPath(exportDir));
			}

			publisher.setIvyFile(ivyFile);

			if (sharedPath != null) {
				publisher.setSharedRepoPath(sharedPath);
			}

			publisher.setExportDir(exportDir);

			// This writes the field, so once it defaults to "userhome" later calls on the same
			// instance keep that value.
			if (resolver == null) {
				resolver = "userhome";
			}
			publisher.setResolverName(resolver);

			publisher.setHaltOnMissing(true);
			publisher.setExpandModule(expand);

			String appname = parser.getOption("-appname");
			if (appname != null && !"_DEFAULT_".equals(appname)) {
				publisher.setAppName(appname);
			}

			// if overwrite is true, existing files will be overwritten.
			boolean overwrite = parser.hasOption("-overwrite");
			publisher.setOverwrite(overwrite);

			boolean update = parser.hasOption("-update");
			publisher.setUpdate(update);

			publisher.publish();
		} finally {
			if (tempDir != null) {
				ToolsUtils.deleteDir(tempDir);
			}
		}
	}

	/**
	 * Only these options are registered with the parser.
	 */
	public List<String> getSupportedOptions() {
		List<String> options = new ArrayList<String>();
		options.add("-f");
		options.add("-ivy");
		options.add("-overwrite");
		options.add("-appname");
		options.add("-update");
		return options;
	}

	/**
	 * Gets the command name.
	 * 
	 * @return command name
	 */
	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.publish");
	}

	/**
	 * Gets the shared repository path.
	 * 
	 * @return shared repository path
	 */
	public String getSharedPath() {
		return sharedPath;
	}

	/**
	 * Sets the shared repository path.
	 * 
	 * @param sharedPath
	 *            shared repository path
	 */
	public void setSharedPath(String sharedPath) {
		this.sharedPath = sharedPath;
	}

	/**
	 * Gets the expand indicator.
	 * 
	 * @return the expand indicator
	 */
	public boolean isExpand() {
		return expand;
	}

	/**
	 * Sets the expand indicator.
	 * 
	 * @param expand
	 *            the expand indicator
	 */
	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	/**
	 * Gets the resolver name.
	 * 
	 * @return resolver name
	 */
	public String getResolver() {
		return resolver;
	}

	/**
	 * Sets the resolver name.
	 * 
	 * @param resolver
	 *            the resolver name to set
	 */
	public void setResolver(String resolver) {
		this.resolver = resolver;
	}

	/**
	 * Extracts ivy.xml from the zip into tempDir/<zip name>/ivy.xml. Any existing file or
	 * directory at that path is removed first, so an earlier extraction is never reused.
	 */
	protected File getIvyFileFromZip(File tempDir, File zipFile)
			throws CliException {
		final String sourceMethod = "getIvyFileFromZip";
		File ivyFile = null;
		try {
			File ivyFileTmpDir = new File(tempDir, zipFile.getName());
			if (ivyFileTmpDir.exists()) {
				if (ivyFileTmpDir.isDirectory()) {
					if (!ToolsUtils.deleteDir(ivyFileTmpDir))
						throw new CliException();
				} else {
					if (!ivyFileTmpDir.delete()) {
						LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, 
								Messages.getString("Zero.deleteFailed", 
								ToolsUtils.getPath(ivyFileTmpDir)));
						throw new CliException();
					}
				}
			}
			ToolsUtils.mkdirs(ivyFileTmpDir);
			ivyFile = ToolsUtils.createFile(ivyFileTmpDir, "ivy.xml");

			IvyUtils.copyIvyFrom(zipFile, ivyFile);
			return ivyFile;
		} catch (Exception ex) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, 
					Messages.getString("noIvyInZip", ToolsUtils.getPath(zipFile)), ex);
			throw new CliException(ex);
		}
	}

	/**
	 * True only when the app's ivy file exists and declares exactly one publication, of type
	 * "zip". A parse or read error counts as not a zip artifact.
	 */
	protected boolean isPublishZipArtifact(File appRootDir) {
		final String sourceMethod = "isPublishZipArtifact";
		boolean result = false;
		File ivyFile = ToolsUtils.getIvyFile(appRootDir);

		if (ivyFile.exists()) {
			try {
				Publication[] publications = IvyUtils.getPublications(ivyFile);

				if (publications.length == 1) {
					Publication art = publications[0];
					if ("zip".equals(art.type)) {
						result = true;
					}
				}
			} catch (SAXException ex) {
				LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "Determining artifact type failed", ex);
			} catch (ParserConfigurationException ex) {
				LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "Determining artifact type failed", ex);
			} catch (IOException ex) {
				LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "Determining artifact type failed", ex);
			}
		}

		return result;
	}

	/**
	 * Returns the .zip entries directly under exportDir, matched by name only and
	 * case-sensitively.
	 */
	protected List<File> getZips(File exportDir) {
		List<File> zipFiles = new ArrayList<File>();
		// list() returns null if exportDir is not a readable directory, and the loop then throws
		// NullPointerException; callers check that exportDir exists first.
		String[] files = exportDir.list();
		for (String file : files) {
			if (file.endsWith(".zip")) {
				zipFiles.add(new File(exportDir, file));
			}
		}

		return zipFiles;
	}
}
