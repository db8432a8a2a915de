package zero.cli.tasks.commands.mg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.ivy.util.ChecksumHelper;
import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.Search;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Publication;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * <p>
 * The <b> zero modulegroup list</b> command displays all of the modules that are in the zero repository for the specified modulegroup.
 * </p>
 * 
 * <p>
 * The list command displays all of the Zero Modules that are currently in the Zero repository. The command has three modes of operation:
 * </p>
 * 
 * <ul>
 * <li>zero modulegroup list (default): will list all of the modules in the repository along with the available module versions.</li>
 * 
 * <li>zero modulegroup list -validate: will verify the local Zero Modules and their metadata (ivy.xml) against the corresponding checksum files.</li>
 * 
 * <li>zero modulegroup list -json: will display the modules that are currently in the Zero repository in JSON format.</li>
 * </ul>
 */
public class List extends ZeroSubTask {
    private static final String CLASS_NAME = List.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /*
     * (non-Javadoc)
     * 
     * @see zero.cli.tasks.commands.ZeroSubTask#runTask(java.util.List)
     */
    @Override
    public void runTask(java.util.List<String> args) {
        String sourceMethod = "runTask";

        LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup list");

        try {
            CommandLine parser = new CommandLine();
            java.util.List<String> options = new java.util.ArrayList<String>();

            // the command options
            options.add("-json");
            options.add("-validate");

            parser.setValidOptions(options, 0);

            parser.parse(args);

            // matched items are output by the search
            Search repoSearch = new Search();
            // The search prints the matched modules itself and its result is not kept here, so the
            // listing always comes before any validation output.
            repoSearch.search(new Dependency("*:*:*"), "local", getRepository(), parser);

            // check for validate request
            if (parser.hasOption("-json") == false && parser.hasOption("-validate")) {
                validate();
            }
        }
        catch (CliException ex) {
            // failure details have already been logged, only set the exit code
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see zero.cli.tasks.commands.ZeroSubTask#getCommand()
     */
    @Override
    public String getCommand() {

        return Messages.getString("ZeroCmd.moduleGroupList");
    }

    /**
     * Validate the checksums of the metadata and artifacts in the repo
     * 
     * @throws CliException
     *             - if there is an error of any kind
     * 
     */
    protected void validate() throws CliException {
        Search repoSearch = new Search();
        java.util.List<Dependency> results = null;

        // search the current module group, including all modules in all orgs
        results = repoSearch.search(new Dependency("*:*"), "local", getRepository());

        // Each result is checked by its layout under the local repository:
        // org/name/ivys/ivy-revision.xml and org/name/types/name-revision.type, each with .sha1
        // and .md5 files beside it. A missing ivy or artifact file is skipped without a message;
        // only a missing checksum file next to an existing file is reported.
        for (Dependency dep : results) {

            // first check the ivy.xml, then the artifact
            // the artifact type can only be determined from the ivy.xml, so track it
            // for when the artifact checks are made

            File moduleGroupDir = getRepository().getModuleGroupDir();
            File localRepo = getRepository().getLocalRepository(moduleGroupDir);
            File orgDir = new File(localRepo, dep.org);

            File moduleDir = new File(orgDir, dep.name);
            // Stays "zip" when there is no ivys directory or no ivy file for this revision, so the
            // artifact is then looked up as zips/name-revision.zip.
            String artifactType = "zip";

            // first check the ivy.xml and ivy.xml.* files
            File ivysDir = new File(moduleDir, "ivys");

            if (ivysDir.exists()) {
                File ivyFile = new File(ivysDir, "ivy-" + dep.revision + ".xml");

                if (ivyFile.exists()) {
                    File sha1 = new File(ivysDir, "ivy-" + dep.revision + ".xml.sha1");
                    verifyChecksum(dep, ivyFile, sha1, "sha1");

                    File md5 = new File(ivysDir, "ivy-" + dep.revision + ".xml.md5");
                    verifyChecksum(dep, ivyFile, md5, "md5");

                    // A null type, returned when the ivy file cannot be read or parsed, skips the
                    // artifact check below for this module.
                    artifactType = getArtifactType(ivyFile);
                }
            }

            // now check the artifact and any checksums
            if (artifactType != null) {
                // The directory is the type plus "s". For example, type "jar", name foo and
                // revision 1.0 give jars/foo-1.0.jar.
                File artifactsDir = new File(moduleDir, artifactType + "s");

                if (artifactsDir.exists()) {
                    String extension = "." + artifactType;
                    File artifactFile = new File(artifactsDir, dep.name + '-' + dep.revision + extension);

                    if (artifactFile.exists()) {
                        File sha1 = new File(artifactsDir, dep.name + '-' + dep.revision + extension + ".sha1");
                        verifyChecksum(dep, artifactFile, sha1, "sha1");

                        File md5 = new File(artifactsDir, dep.name + '-' + dep.revision + extension + ".md5");
                        verifyChecksum(dep, artifactFile, md5, "md5");
                    }
                }
            }
        }
    }

    /**
     * Get the artifact type from the publications of the ivy file
     * 
     * @param ivyFile
     *            - the file to read
     * 
     * @return - the type as a string, "zip" if not declared, or null if the file could not be read
     */
    protected String getArtifactType(File ivyFile) {
        String sourceMethod = "getArtifactType";
        String type = "zip";

        try {
            Publication[] publications = IvyUtils.getPublications(ivyFile);

            // Only a single publication decides the type; with none or several, the default "zip"
            // is kept.
            if ((publications != null) && (publications.length == 1)) {
                type = publications[0].type;
            }
        }
        catch (IOException ex) {
            // Read failures return null rather than the default, which makes validate skip the
            // artifact.
            LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Could not determine artifact type from {0}", new Object[] { ToolsUtils.getPath(ivyFile) }, ex);
            type = null;
        }
        catch (ParserConfigurationException ex) {
            LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Could not determine artifact type from {0}", new Object[] { ToolsUtils.getPath(ivyFile) }, ex);
            type = null;
        }
        catch (SAXException ex) {
            LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Could not determine artifact type from {0}", new Object[] { ToolsUtils.getPath(ivyFile) }, ex);
            type = null;
        }

        return type;
    }

    /**
     * Verify the checksum of the artifact file against the corresponding checksum file. Log messages for failure.
     * 
     * @param dep
     *            - the dependency
     * @param artifact
     *            - the artifact file
     * @param csFile
     *            - the checksum file
     * @param algorithm
     *            - the algorithm
     */
    protected void verifyChecksum(Dependency dep, File artifact, File csFile, String algorithm) {
        String sourceMethod = "verifyChecksums";

        if (csFile.exists()) {

            try {
                // ChecksumHelper.check reports a mismatch as an IOException, so a mismatch and an
                // unreadable file both take the warning path.
                ChecksumHelper.check(artifact, csFile, algorithm);
                LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Checksum check {0} for {1} succeeded", new Object[] { algorithm, ToolsUtils.getPath(csFile) });
            }
            catch (IOException ex) {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("List.checksumFailed", algorithm, ToolsUtils.getPath(artifact), dep.toString()));

                if (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
                    GlobalContext.zput("/config/exitCode", 1);
                }
            }
        }
        else {
            // A missing checksum file counts as a failure and sets the exit code just like a
            // mismatch.
            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("List.noChecksumFile", algorithm, ToolsUtils.getPath(artifact)));

            if (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
    }
}
