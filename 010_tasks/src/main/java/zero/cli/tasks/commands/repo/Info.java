/*
 * Reports the local repository root, the module groups configured in it and each group's details.
 * Output is either log messages, JSON printed to standard output, or an older JSON layout. runTask
 * collects everything into one map first and then picks the output form from the -json option.
 * Only the value "1.1" prints that map; any other use of -json hands off to displayVersion10Json,
 * which builds its own map from the repository and the site.xml files. The listed checked
 * exceptions and CliException are caught and logged, and each turns a zero exit code in
 * GlobalContext into 1.
 */
package zero.cli.tasks.commands.repo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * This class implements the task which reports information about the local
 * repository and configured module groups in it.
 * 
 */
public class Info extends ZeroSubTask {

    /**
     * The canonical name serves both as the logger name and as the source class passed to each
     * LogHelper call in this class.
     */
    private static final String CLASS_NAME = Info.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * These are keys for the output maps. The three lower-case keys shape the 1.1 JSON and the
     * text display, while SITE_LOCATION labels the site.xml path in the 1.0 layout.
     */
    private static final String SITE_LOCATION = "Location";
    private static final String CONFIGURED_MODULE_GROUPS = "configured module groups";
    private static final String LOCAL_REPOSITORY_PATH = "local repository path";
    private static final String MODULE_GROUPS = "module groups";

    public Info() {
    }

    /**
     * Run the subtask. Reports information about repository and module groups.
     * 
     * @param args
     *            The command line arguments
     */
    @Override
    public void runTask(final List<String> args) {
        final String sourceMethod = "runTask";
        LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "repo info");
        try {
            CommandLine parser = new CommandLine();
            List<String> options = new ArrayList<String>();
            options.add("-json");
            // Only -json is accepted, and parsing happens before any repository work, so a
            // CliException raised while parsing skips all output and only sets the exit code.
            parser.setValidOptions(options, 0);
            parser.parse(args);

            Map<String, Object> map = new HashMap<String, Object>();
            // The version marker sits in the map itself, so it appears in the 1.1 JSON; the text
            // display ignores it because it reads only the named keys.
            map.put("zero.json.version", "1.1");
            File repo = getRepository().getRepoRoot();
            map.put(LOCAL_REPOSITORY_PATH, ToolsUtils.getPath(repo));

            File repositoryRoot = getRepository().getRepoRoot();
            // Candidate groups are the non-hidden subdirectories of the repository root. A
            // directory is kept only if the repository reports it as configured, so an
            // unconfigured folder is left out of both lists.
            File[] dirs = ToolsUtils.listFiles(repositoryRoot,
                    new ToolsUtils.NonHiddenDirectoryFileFilter());
            List<String> knownGroups = new ArrayList<String>();
            for (File dir : dirs) {
                if (getRepository().isModuleGroupConfigured(dir.getName())) {
                    knownGroups.add(dir.getName());
                }
            }
            map.put(MODULE_GROUPS, knownGroups);

            if (knownGroups != null) {
                List<Object> allConfigured = new ArrayList<Object>();
                // Each group's details come from getModuleGroupMap of the module group info
                // command, in the same order as MODULE_GROUPS, so the two lists line up index by
                // index.
                for (String known : knownGroups) {
                    Map<String, Object> conf = zero.cli.tasks.commands.mg.Info
                            .getModuleGroupMap(getRepository(), known);
                    allConfigured.add(conf);
                }
                map.put(CONFIGURED_MODULE_GROUPS, allConfigured);
            }

            // The value given with -json chooses the layout. "1.1" prints the map built above,
            // while any other value, or no value, falls to the 1.0 layout; for example, -json 1.0
            // calls displayVersion10Json and discards that map.
            String version = parser.getOption("-json");
            if ((parser.hasOption("-json"))
                    || (version != null)) {
                if ("1.1".equals(version)) {
                    try {
                        // The 1.1 output goes straight to standard output, unlike the 1.0 layout,
                        // which goes through the logger. An encoding failure is logged and
                        // rethrown as CliException, which the outer handler turns into exit code
                        // 1.
                        System.out.println(Json.encode(map, true));
                    } catch (final Exception ex) {
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME,
                                sourceMethod, ex.getMessage(), ex);
                        throw new CliException(ex);
                    }
                } else {
                    displayVersion10Json();
                }
            } else {
                // Displays the repository and module group information unless
                // the
                // user requested that it be displayed as json
                LogHelper
                        .log(log,
                                Level.INFO,
                                CLASS_NAME,
                                sourceMethod,
                                Messages.getString(
                                        "Info.localRepositoryLocation",
                                        map.get(LOCAL_REPOSITORY_PATH)));
                LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
                LogHelper
                        .log(log, Level.INFO, CLASS_NAME, sourceMethod,
                                Messages.getString(
                                        "Info.knownModuleGroups",
                                        map.get(MODULE_GROUPS).toString()));
                LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
                        Messages.getString("Info.displayConfiguredModuleGroups"));
                // The text display rereads the list from the map and checks types, logging a
                // warning instead of failing when the list or one of its entries is not in the
                // expected shape.
                Object obj = map.get(CONFIGURED_MODULE_GROUPS);
                if (obj instanceof List<?>) {
                    List<Object> mgs = (List<Object>) obj;
                    for (Object mg : mgs) {
                        if (mg instanceof Map) {
                            LogHelper.log(log, Level.INFO, CLASS_NAME,
                                    sourceMethod, "");
                            // Each group's map is printed with a tab indent and framed by blank
                            // log lines.
                            zero.cli.tasks.commands.mg.Info.displayModuleGroupMap(
                                    log, (Map<String, Object>) mg, "\t"); //$NON-NLS-1$
                            LogHelper.log(log, Level.INFO, CLASS_NAME,
                                    sourceMethod, "");
                        } else {
                            LogHelper.log(log, Level.WARNING, CLASS_NAME,
                                    sourceMethod,
                                    Messages.getString("Info.incorrectFormat"));
                        }
                    }
                } else {
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                            Messages.getString("Info.incorrectFormat"));
                }
            }
        } catch (TransformerConfigurationException e) {
            // The five checked-exception handlers behave the same way. Each logs a warning that
            // the module groups could not be obtained, then sets exit code 1 only if no earlier
            // step set a nonzero code, so an existing code is kept.
            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                    Messages.getString("Info.couldNotObtainModuleGroups"), e);
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        } catch (SAXException e) {
            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                    Messages.getString("Info.couldNotObtainModuleGroups"), e);
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        } catch (ParserConfigurationException e) {
            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                    Messages.getString("Info.couldNotObtainModuleGroups"), e);
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        } catch (TransformerException e) {
            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                    Messages.getString("Info.couldNotObtainModuleGroups"), e);
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        } catch (IOException e) {
            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                    Messages.getString("Info.couldNotObtainModuleGroups"), e);
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        } catch (CliException e) {
            // No message is logged for a CliException here; only the exit code changes, under the
            // same keep-nonzero rule.
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
    }

    /**
     * Writes repository information in the 1.0 JSON layout as one INFO log entry: the repository's
     * absolute path, the current module group with its site.xml text and location, and one entry
     * per item in the repository root. Unlike runTask, it lists every entry of the root, not just
     * configured non-hidden directories, and adds a Site only where that entry's site.xml exists.
     * A failure to read site.xml or to encode the result is logged as SEVERE and thrown as
     * CliException.
     */
    protected void displayVersion10Json() throws CliException {
        final String sourceMethod = "displayVersion10Json";
        Map<String, Object> map = new HashMap<String, Object>();

        // Display the repository information.
        File repo = getRepository().getRepoRoot();
        map.put("Repository", repo.getAbsolutePath());

        // Display the module group.
        Map<String, Object> current = new HashMap<String, Object>();
        String currentModuleGroup = getRepository().getModuleGroup();
        current.put("name", currentModuleGroup);
        File repositoryRoot = getRepository().getRepoRoot();
        File siteXml = ToolsUtils.createFile(repositoryRoot,
                currentModuleGroup, "site.xml");
        // A missing site.xml leaves the Site key out rather than failing, so the current group
        // still appears with its name alone.
        if (siteXml.exists()) {
            Map<String, String> site = new HashMap<String, String>();
            try {
                site.put("site.xml", ToolsUtils.getText(siteXml));
                site.put(SITE_LOCATION, siteXml.getAbsolutePath());
                current.put("Site", site);
            } catch (IOException ex) {
                String msg = Messages.getString("getTextIOError",
                        ToolsUtils.getPath(siteXml));
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg,
                        ex);
                throw new CliException(ex);
            }
        }
        map.put("Module Group", current);

        // File.list returns null when the root cannot be listed as a directory, and in that case
        // the Configured Module Groups key is omitted entirely.
        String[] knownGroups = repositoryRoot.list();
        if (knownGroups != null) {
            List<Object> allConfigured = new ArrayList<Object>();
            for (String known : knownGroups) {
                Map<String, Object> conf = new HashMap<String, Object>();
                conf.put("Module Group", known);

                siteXml = ToolsUtils.createFile(repositoryRoot, known,
                        "site.xml");
                if (siteXml.exists()) {
                    try {
                        Map<String, String> site = new HashMap<String, String>();
                        site.put("site.xml", ToolsUtils.getText(siteXml));
                        site.put(SITE_LOCATION, siteXml.getAbsolutePath());
                        conf.put("Site", site);
                    } catch (FileNotFoundException ex) {
                        String msg = Messages.getString("errorReadingSiteXml",
                                ToolsUtils.getPath(siteXml));
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME,
                                sourceMethod, msg, ex);
                        throw new CliException(ex);
                    } catch (IOException ex) {
                        String msg = Messages.getString("getTextIOError",
                                ToolsUtils.getPath(siteXml));
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME,
                                sourceMethod, msg, ex);
                        throw new CliException(ex);
                    }
                }

                allConfigured.add(conf);
            }
            map.put("Configured Module Groups", allConfigured);
        }

        try {
            // The 1.0 layout uses the one-argument Json.encode and is logged at INFO rather than
            // printed to standard output.
            String result = Json.encode(map);
            LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, result);
        } catch (Exception ex) {
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                    ex.getMessage(), ex);
            throw new CliException(ex);
        }
    }

    /**
     * {@inheritDoc}.
     * 
     * @see zero.cli.tasks.commands.ZeroSubTask#getCommand()
     */
	@Override
    public String getCommand() {
        // The command name for this task is read from the message bundle under ZeroCmd.repoInfo.
        return Messages.getString("ZeroCmd.repoInfo"); //$NON-NLS-1$
    }
}
