package zero.cli.tasks.peers.cli;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.IvyNotFoundException;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;

/**
 * A concrete implementation of ZeroProject backed by 
 * a project folder on disk.
 *
 */
public class CLIProject implements ZeroProject {
    /**
     * Stays null until setRootDir is called, and then getFolder builds paths relative to null.
     */
    private File rootDir;
    private String module = null;
    private String org = null;
    private String revision = null;
    private File ivyFile = null;
    private String moduleGroup = null;

    /**
     * Associates this project with the given folder and reads its ivy file.
     * 
     * @param rootDir - the project folder whose config folder contains the ivy file
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws CliException if the ivy file does not exist or cannot be read
     */
    public void setRootDir(File rootDir) throws SAXException, ParserConfigurationException, IOException, CliException {
        // The root dir and ivy file path are assigned before the existence check, so they stay set
        // even when IvyNotFoundException is thrown.
        this.rootDir = rootDir;
        ivyFile =
            ToolsUtils.createFile(rootDir, "config", "ivy.xml");
        if (ivyFile.exists()) {
            // Parse errors propagate as SAXException or IOException, leaving module, org and
            // revision at their earlier values.
            Document ivyDoc = IvyUtils.getDocument(ivyFile);
            module = IvyUtils.getModuleName(ivyDoc);
            org = IvyUtils.getOrganization(ivyDoc);
            revision = IvyUtils.getRevision(ivyDoc);
        } else {
            throw new IvyNotFoundException();
        }
    }

    public File getRootDir() {
        return rootDir;
    }

    public boolean hasZeroNature() {
        boolean isZero = false;
        // The file is checked again on every call, so deleting it later turns this false.
        if (ivyFile != null) {
            if (ivyFile.exists()) {
                isZero = true;
            }
        }
        return isZero;
    }

    public File getIvyFile() {
        return ivyFile;
    }


    public File getFolder(String name) {
        return new File(getRootDir(), name);
    }

    public boolean isOpen() {
        // Every project on disk is treated as open.
        boolean result = true;
        return result;
    }

    public String getOrg() {
        return org;
    }
    public void setOrg(String org) {
        this.org = org;
    }

    public String getRevision() {
        return revision;
    }
    public void setRevision(String rev) {
        this.revision = rev;
    }

    public String getModule() {
        return module;
    }
    public void setModule(String module) {
        this.module = module;
    }
    public String getModulegroup() {
        // Looked up lazily on first call and cached; a null result is retried on each call.
        if (moduleGroup == null) {
            moduleGroup = ZeroHistory.getModuleGroup(getRootDir());
        }

        return moduleGroup;
    }
    public void setModuleGroup(String moduleGroup) {
        this.moduleGroup = moduleGroup;
    }

}
