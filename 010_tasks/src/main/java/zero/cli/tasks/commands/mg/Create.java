package zero.cli.tasks.commands.mg;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

import zero.cli.tasks.Bootstrap;
import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ResolverInfo;
import zero.cli.tasks.commands.ResolverType;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Manager;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The command line option used to create a new module group.
 * 
 */
public class Create extends ZeroSubTask {

    private static final String CLASS_NAME = Create.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);

    private static final String SETUP_DIR = "setup";

    private static final String DEFAULT_MAVEN_HOST = "http://repo1.maven.org/maven2/";

    public void runTask(List<String> args) {
        final String sourceMethod = "runTask";
        LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup create");
        try {

            CommandLine parser = new CommandLine();
            // No fixed argument count, because the first argument is the module group name and any
            // following ones are hosts.
            parser.setValidOptions(this.getSupportedOptions(), -1);
            parser.parse(args);

            List<String> parsedArgs = parser.getArguments();
            if (parsedArgs.size() > 0) {
                // remove(0) changes parsedArgs in place, so hosts becomes the list of arguments
                // after the name; for example "mygroup h1 h2" gives hosts [h1, h2].
                String moduleGroup = parsedArgs.remove(0);
                validateModuleGroupName(moduleGroup);
                List<String> hosts = parsedArgs;
                File zeroHome = getZeroHomeFile();
                if (hosts.size() == 0) {
                    // retrieve the default host to use by getting the host
                    // from the bootstrap file if any.
                    try {
                        // With no hosts on the command line the bootstrap file supplies them; this
                        // may give null or an empty list, which is rejected below with noHosts.
                        hosts = Bootstrap.getModuleGroupHost(zeroHome, moduleGroup);
                    } catch (IOException ex) {
                        String msg = Messages.getString("getHostIOError", moduleGroup);
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                            msg, ex);
                        throw new CliException(ex);
                    }
                }

                // fail if the module group already exists, unless it is the
                // bootstrap module group in the special situation below
                if (getRepository().isModuleGroupConfigured(moduleGroup)) {

                    String bootstrapModuleGroup = null;
                    try {
                        bootstrapModuleGroup = Bootstrap.getModuleGroup(zeroHome);
                    } catch (IOException ex) {
                        String msg = Messages.getString("getBootstrapMGIOError");
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                            msg, ex);
                        throw new CliException(ex);
                    }
                    // for the special situation where the modulegroup is
                    // part of bootstrap.config
                    String resolve_cli = System.getenv("RESOLVE_CLI");
                    
                    String msg = Messages.getString("ModuleGroup.mgExists", moduleGroup);
                    // An existing group is accepted, with only an INFO message, when it is the
                    // bootstrap group, the command had no arguments at all, and RESOLVE_CLI is set
                    // in the environment; otherwise ALREADY_EXISTS is set and the task fails.
                    if (moduleGroup.equals(bootstrapModuleGroup) && args.size()==0 && resolve_cli != null) {
                        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
                    } else {
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                        if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
                            GlobalContext.zput("/config/exitCode", new Integer(
                                    ZeroBaseTask.ALREADY_EXISTS));
                        }
                        throw new CliException();
                    }

                }
                // Hosts are checked again because the bootstrap lookup can give null or none.
                if (hosts != null && hosts.size() != 0) {
                    // build the resolvers for the hosts (a default Maven one is added if missing)
                    List<ResolverInfo> resolvers = getResolvers(hosts);
                    setupRepo(moduleGroup, resolvers, parser.hasOption("-validate"));
                } else {
                    String msg = Messages.getString("ModuleGroupCreate.noHosts", moduleGroup);
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                    if (log.isLoggable(Level.FINE)) {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, 
                            "No hosts found for {0} in {1}",
                            new Object[] {moduleGroup, Bootstrap.getBootstrapFile(zeroHome)});
                    }
                    throw new CliException();
                }
            } else {
                String msg = Messages.getString("Zero.requiredParameter", "modulegroup");
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                throw new CliException(msg);
            }

        } catch (CliException ex) {
            // if the exit code is still 0, update it to FAILED
            // otherwise, keep the exit code already set.
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
                GlobalContext.zput("/config/exitCode", new Integer(ZeroBaseTask.FAILED));
            }
        }
    }

    public void setupRepo(String moduleGroup, List<ResolverInfo> resolvers,
            boolean validate) throws CliException {
        final String sourceMethod = "setupRepo";
        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
            "setupRepo {0}", moduleGroup);

        if (validate) {
            // Every host is checked and each unreachable one is logged before failing, rather than
            // stopping at the first one.
            boolean validateFailed = false;
            for (ResolverInfo resolverInfo : resolvers) {
                if (!resolverInfo.hostExists()) {
                    String msg = Messages.getString("AddUrl.hostDoesNotExist", resolverInfo.getHost());
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                    validateFailed = true;
                }
            }
            if (validateFailed) {
                throw new CliException();
            }
        }

        File mGroupDir = getRepository().getModuleGroupDir(moduleGroup);
        File siteXml = new File(mGroupDir, "site.xml");
        // An existing site.xml is never overwritten, and nothing is written when the setup
        // directory is missing; in both cases the method returns without error.
        if (!siteXml.exists()) {
            File zeroHome = getRepository().getZerohome();
            File setupDir = new File(Manager.getConfigHome(zeroHome), SETUP_DIR);

            // the setup dir may not exist
            if (setupDir.exists()) {
                /*
                 * When a new module group is created it is assumed that no site
                 * xml file exists.
                 * 
                 * If one does exist then an informational message is logged
                 * and the file is left untouched.
                 * 
                 * If one does not exist then the default site.xml will be
                 * copied to the module group directory.
                 * 
                 * In this case the default is copied from:
                 * <config home>/setup/default/site.xml
                 */
                File target = ToolsUtils.createFile(mGroupDir, "site.xml");
                // Checked again on the result of createFile, which may point to the same site.xml
                // found to be absent above.
                if (target.exists()) {
                    LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
                        Messages.getString("RepoCreate.siteExists", ToolsUtils.getPath(target)));
                } else {
                    // we assume here that we create an empty module group
                    // however there is scenario where modulegroup may have a
                    // name for which we have a site.xml

                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, 
                        "Module group {0} is unknown, use the default setup configuration", moduleGroup);

                    try {
                        File defaultSiteXml = ToolsUtils.createFile(setupDir,
                            "default", "site.xml");
                        // The default template is copied first and then edited in place, so a
                        // failed write after this point can leave the unedited template as
                        // site.xml.
                        ToolsUtils.copyFile(defaultSiteXml, siteXml);

                        // now process that site xml file and insert all
                        // resolvers
                        Document doc = null;
                        try {
                            doc = ToolsUtils.readDocument(siteXml);
                        } catch (Exception ex) {
                            String msg = Messages.getString("readDocumentError", ToolsUtils.getPath(siteXml));
                            LogHelper.log(log, Level.SEVERE, CLASS_NAME,
                                    sourceMethod, msg, ex);
                            throw new CliException(ex);
                        }
                        // Resolvers are added in the order of the hosts, followed by the default
                        // Maven resolver if one was appended.
                        for (ResolverInfo resolver : resolvers) {
                            resolver.addResolver(doc);
                        }
                        try {
                            ToolsUtils.writeDocument(siteXml, doc);
                        } catch (Exception ex) {
                            String msg = Messages.getString("writeDocumentError", ToolsUtils.getPath(siteXml));
                            LogHelper.log(log, Level.SEVERE, CLASS_NAME,
                                    sourceMethod, msg, ex);
                            throw new CliException(ex);
                        }
                    } catch (IOException ex) {
                        LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                            Messages.getString("Zero.couldNotWriteFile", siteXml.getAbsolutePath()), ex);
                        throw new CliException(ex);
                    }
                }
            }
        }
    }

    protected void validateModuleGroupName(String moduleGroup)
            throws CliException {
        final String sourceMethod = "validateModuleGroupName";
        if (!ToolsUtils.validateAppName(moduleGroup)) {
            String msg = Messages.getString("invalidModuleGroupName", moduleGroup);
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
            throw new CliException(msg);
        }
    }

    public static List<ResolverInfo> getResolvers(List<String> hosts) throws CliException {
        List<ResolverInfo> resolvers = new ArrayList<ResolverInfo>();
        // in the list of the argument we may not have a Maven host
        // if we don't have a Maven host then we need to add the standard one
        boolean foundMaven = false;
        // Any malformed host aborts the whole list; no partial resolver list is returned.
        for (int i = 0; i < hosts.size(); i++) {
            String host = hosts.get(i);
            try {
                ResolverInfo info = new ResolverInfo(host);
                if (info.getResolver().equals(ResolverType.maven)) {
                    foundMaven = true;
                }
                resolvers.add(info);
            } catch (MalformedURLException e) {
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, "getResolvers",
                    Messages.getString("malformedURL", host), e);

                throw new CliException(e);
            }
        }
        // A Maven resolver is always present in the result; for example hosts [h1] with no Maven
        // host gives [h1, DEFAULT_MAVEN_HOST].
        if (!foundMaven) {
            ResolverInfo resolverInfo = new ResolverInfo(ResolverType.maven, DEFAULT_MAVEN_HOST);
            resolvers.add(resolverInfo);
        }
        return resolvers;
    }

    public List<String> getSupportedOptions() {
        List<String> options = new ArrayList<String>();
        options
                .add("-validate");
        return options;
    }

    public String getCommand() {
        return Messages.getString("ZeroCmd.moduleGroupCreate");
    }

}
