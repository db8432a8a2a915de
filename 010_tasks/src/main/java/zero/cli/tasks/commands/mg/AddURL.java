/*
 * Adds one remote resolver host to the site.xml of the repository's current module group. runTask
 * parses the command line and passes it to addRemoteURL. addRemoteURL reads site.xml, normalizes
 * the host through ResolverInfo, rejects a host already registered for the group, optionally
 * checks that the host exists, then adds the resolver and writes the document back. Each failure
 * becomes a CliException that runTask turns into a code stored at /config/exitCode in
 * GlobalContext, keeping any non-zero code already set.
 */
package zero.cli.tasks.commands.mg;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ResolverInfo;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Adds a resolver to one module group.
 * 
 */
public class AddURL extends ZeroSubTask {

    private static final String CLASS_NAME = AddURL.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);

    public void runTask(List<String> args) {
        final String sourceMethod = "runTask"; 
        LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod,
            "args={0}", args);
        
        // CliException is caught here and not rethrown, so a failure is visible to the caller only
        // through the exit code.
        try {
            CommandLine parser = new CommandLine();
            // -validate is the only option accepted; addRemoteURL takes the host from the first
            // parsed argument.
            parser.setValidOptions(this.getSupportedOptions(), 1);
            parser.parse(args);

            addRemoteURL(parser);

        } catch (CliException ex) {
            // if the exit code is still 0, update it to FAILED
            // otherwise, keep the exit code already set.
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
                // The zero check keeps a code set earlier: a duplicate host leaves ALREADY_EXISTS
                // (2) in place instead of FAILED (1).
                GlobalContext.zput("/config/exitCode", new Integer(ZeroBaseTask.FAILED));
            }
        }
    }

    protected void addRemoteURL(CommandLine parser) throws CliException {
        final String sourceMethod = "addRemoteURL";
        // get the current module group
        String moduleGroup = getRepository().getModuleGroup();
        File moduleGroupDir = getRepository().getModuleGroupDir(moduleGroup);
        // Without an existing site.xml for the group nothing is written and the command fails in
        // the else branch.
        File siteXml = new File(moduleGroupDir, "site.xml");
        if (siteXml.exists()) {
            String host = parser.getArguments().get(0);
            try {                
                Document doc = null;
                try {
                    doc = ToolsUtils.readDocument(siteXml);
                } catch (Exception ex) {
                    String msg = Messages.getString("readDocumentError", ToolsUtils.getPath(siteXml));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                        msg, ex);
                    throw new CliException(ex);
                }
                // try to add the resolver
                ResolverInfo resolverInfo = new ResolverInfo(host);
                // From here on, duplicate checks and messages use the host as ResolverInfo reports
                // it, not the raw argument.
                host = resolverInfo.getHost();
                // get the list of host already registered
                Map<String, String> hosts = null;
                try {
                    // If the registered hosts cannot be listed, the failure is logged at FINER and
                    // treated as no hosts, so the duplicate check is skipped instead of aborting.
                    hosts = Info.getResolverWithHostMap(getRepository(), moduleGroup);
                } catch (Exception ex) {
                    LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod,
                        "Could not get the list of hosts", ex);
                    hosts = null;
                }
                if (hosts != null) {
                    for (Entry<String, String> entry : hosts.entrySet()) {
                        // Only the map values are compared with the new host; the keys are not
                        // used here.
                        if (host.equals(entry.getValue())) {
                            String msg = Messages.getString("AddUrl.duplicateHost", host, moduleGroup);
                            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                            // ALREADY_EXISTS is set before throwing, so the FAILED update in
                            // runTask's catch finds a non-zero code and leaves 2.
                            if (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
                                GlobalContext.zput("/config/exitCode", new Integer(ZeroBaseTask.ALREADY_EXISTS));
                            }
                            throw new CliException();
                        }
                    }
                }
                // With -validate, a host that hostExists reports as absent stops the command
                // before site.xml is touched; without it, the host is added unchecked.
                if (parser.hasOption("-validate")) {
                    if (!resolverInfo.hostExists()) {
                        String msg = Messages.getString("AddUrl.hostDoesNotExist", resolverInfo.getHost());
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                        throw new CliException();
                    }
                }
                // The resolver is added to the in-memory document only, and its returned name is
                // used for the log message; the file changes only when writeDocument succeeds.
                String resolver = resolverInfo.addResolver(doc);
                try {
                    ToolsUtils.writeDocument(siteXml, doc);
                    String msg = "Added resolver {0} to chain {1}";
                    LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg, 
                            new Object[] {resolver, "remote"});

                } catch (Exception ex) {
                    String msg = Messages.getString("writeDocumentError", ToolsUtils.getPath(siteXml));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                        msg, ex);
                    throw new CliException(ex);
                }
            } catch (MalformedURLException ex) {
                // If the ResolverInfo constructor threw, host is still the raw argument, so that
                // text is what the message shows.
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                    Messages.getString("malformedURL", (Object) host), ex);
                throw new CliException(ex);
            }
        } else {
            String msg = Messages.getString("Repository.siteXmlFileRequired", moduleGroup);
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
            throw new CliException();
        }

    }

    public List<String> getSupportedOptions() {
        List<String> options = new ArrayList<String>();
        options
            .add("-validate");
        return options;
    }

    public String getCommand() {
        return Messages.getString("ZeroCmd.moduleGroupAddURL");
    }

}
