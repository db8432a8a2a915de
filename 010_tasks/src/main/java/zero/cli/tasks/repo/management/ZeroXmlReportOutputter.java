/*
 * Writes the XML report of one configuration resolution into a chosen report directory, or leaves
 * the default Ivy output to the parent class when no directory is set. The report file takes the
 * name of the report Ivy keeps in its resolution cache, and the stylesheet and CSS shipped with
 * Ivy's XmlReportOutputter are copied next to it once.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.cache.ResolutionCacheManager;
import org.apache.ivy.core.report.ConfigurationResolveReport;
import org.apache.ivy.plugins.report.XmlReportOutputter;
import org.apache.ivy.plugins.report.XmlReportWriter;
import org.apache.ivy.util.FileUtil;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * Writes the XML report of a configuration resolution into the configured report directory, falling back to the
 * default Ivy output when no directory is set.
 */
public class ZeroXmlReportOutputter extends XmlReportOutputter {

    private static final String CLASS_NAME = ZeroXmlReportOutputter.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * Own writer used only for the report directory branch; the default branch goes through the
     * parent class.
     */
    private XmlReportWriter writer = new XmlReportWriter();

    /**
     * Null makes output hand the whole call to the parent class.
     */
    private File reportParentDir;

    public File getReportParentDir() {
        return reportParentDir;
    }

    public void setReportParentDir(File reportParentDir) {
        this.reportParentDir = reportParentDir;
    }

    @Override
    public void output(ConfigurationResolveReport report, String resolveId, String[] confs, ResolutionCacheManager cacheMgr)
            throws IOException {
        String sourceMethod = "output";
        if (reportParentDir != null) {
            try {
                // Only the file name of the cached report is used; this branch writes nothing at
                // the cached location.
                File reportFile = cacheMgr.getConfigurationResolveReportInCache(resolveId, report.getConfiguration());
                ToolsUtils.mkdirs(reportParentDir);

                File reportFileInReports = new File(reportParentDir, reportFile.getName());
                OutputStream stream = new FileOutputStream(reportFileInReports);
                writer.output(report, confs, stream);
                stream.close();

                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "\treport for " + report.getModuleDescriptor().getModuleRevisionId()
                        + " " + report.getConfiguration() + " produced in " + reportFileInReports);

                // The stylesheet and CSS are copied from Ivy's own resources only when missing, so
                // later reports reuse the first copies and any local changes to them are kept.
                File reportXsl = new File(reportParentDir, "ivy-report.xsl");
                File reportCss = new File(reportParentDir, "ivy-report.css");

                if (!reportXsl.exists()){
                    FileUtil.copy(XmlReportOutputter.class.getResource("ivy-report.xsl"), reportXsl, null);
                }
                if (!reportCss.exists()){
                    FileUtil.copy(XmlReportOutputter.class.getResource("ivy-report.css"), reportCss, null);
                }
            } catch (FileNotFoundException ex) {
                // Failures to create the directory, write the report or copy the resources are
                // logged as warnings and not rethrown, so output returns normally.
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Report.couldNotFindFile"), ex);
            } catch (IOException ex) {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Report.couldNotWriteReport"), ex);
            } catch (CliException ex) {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Report.couldNotWriteReport"), ex);
            }
        } else {
            super.output(report, resolveId, confs, cacheMgr);
        }
    }
}
