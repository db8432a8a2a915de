/*
 * Packages the current application into an export directory. It parses the -export, -excludes,
 * -overwrite and -includeSrc options and at most one positional packaging type, then configures a
 * Packaging object built on the task's repository and runs it. Every validation failure is logged
 * and raised as a CliException. That exception, and the resolve and timeout failures from
 * packaging, are caught at the end and only set the shared exit code to 1, leaving any existing
 * non-zero code unchanged.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Packaging;
import zero.cli.tasks.PackagingType;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Package extends ZeroBaseTask {
	
	private static final String CLASS_NAME = Package.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
	public static final String OPTION_INCLUDESRC = "-includeSrc";
	public static final String OPTION_EXCLUDES = "-excludes";

	@Override
	public void runTask(List<String> args) {
		String sourceMethod = "runTask";
		LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "package");
		
		CommandLine parser = new CommandLine();
		List<String> options = new ArrayList<String>();
		options.add("-export");
		options.add(OPTION_EXCLUDES);
		options.add("-overwrite");
		options.add(OPTION_INCLUDESRC);
		parser.setValidOptions(options, -1);

		try {
			parser.parse(args);

			List<String> parsedArgs = parser.getArguments();
			
			File appRootDir = getAppRoot();
			if (appRootDir == null) {
				String msg = Messages.getString("Zero.appDirRequired");
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
				throw new CliException();
			}
			
			// "shared" is used when no type is given or when the type is "_DEFAULT_".
			PackagingType type = PackagingType.shared;
			String _type = parsedArgs.isEmpty() ? null : parsedArgs.get(0);
			if( _type != null && !"_DEFAULT_".equals(_type)){
				type =  PackagingType.getPackagingType(_type);
				// The type is checked before the argument count, so two arguments with an unknown
				// first one report an unknown type.
				if(type.equals(PackagingType.unknown)){
					String msg = Messages.getString("Package.unknownType", _type);
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
					throw new CliException();
				}
			}
			
			if (parsedArgs.size() > 1) {
				String msg = Messages.getString("Parser.wrongNumberOfArgs", 1, parsedArgs.size());
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
				throw new CliException();
			}
			
			Packaging packaging = new Packaging(getRepository());
			packaging.setType(type);
			
			File exportDir;
			String export = parser.getOption("-export");
			// With no "-export" value, or "_DEFAULT_", the export directory is "export" inside the
			// app root.
			if (export != null && !"_DEFAULT_".equals(export)) {
				exportDir = new File(export);
			} else {
				exportDir = new File(appRootDir,"export");
			} 
			// The export directory is created before Packaging receives it.
			ToolsUtils.mkdirs(exportDir);
			packaging.setExportDir(exportDir);
			
			packaging.setOverwrite(parser.hasOption("-overwrite"));
			packaging.setSrcFlag(parser.hasOption(OPTION_INCLUDESRC));
			String excludes = parser.getOption(OPTION_EXCLUDES);
			// Excludes are a comma-separated list, e.g. "a,b" becomes {"a", "b"}; with no
			// -excludes option nothing is set.
			if( excludes != null){
				packaging.setExcludes(excludes.split(","));
			}
			
			LogHelper.log(log, Level.INFO, CLASS_NAME, 
					sourceMethod, Messages.getString("Package.packaging", appRootDir));
			packaging.execute();
			
		} catch (ResolveException ex){
			// The report lists missing dependencies and failed downloads, each under its heading
			// with one tab-indented entry per line. A newline separates the two sections only when
			// both are present.
			List<Dependency> missingDependencies = ex.getMissingDependencies();
			StringBuilder message = new StringBuilder("");
			if (missingDependencies.size() > 0) {
				message.append(Messages.getString("Zero.missingDependencies"));
				for (Dependency d : missingDependencies) {
					message.append("\n\t");
					message.append(d.toString());
				}
			}
			List<Dependency> failedDownloads = ex.getFailedDownloads();
			if (failedDownloads.size() > 0) {
				if (message.length() > 0) {
					message.append('\n');
				}
				message.append(Messages.getString("Zero.failedDownloads"));

				for (Dependency d : failedDownloads) {
					message.append("\n\t");
					message.append(d.toString());
				}
			}
			LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, message.toString());

			// An earlier non-zero exit code is kept; only a zero code is replaced by 1.
			if ((Integer) GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		} catch (TimeOutException ex) {
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
			if ((Integer) GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		} catch (CliException ex) {
			if ((Integer) GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		}
	}

	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.package");
	}

}
