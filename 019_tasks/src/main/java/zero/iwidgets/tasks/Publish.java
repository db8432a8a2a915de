/*
 * Implements the "iwidget publish" CLI command, which registers a widget with a hub by posting an
 * Atom entry to it. runTask parses and checks the options, then builds an Abdera entry whose XML
 * content is a catalog:iwidget element made with DOM. It POSTs that entry to the hub's widgets
 * collection, passing the userid and password as protocol settings. Any failure, whether a missing
 * option, a non-2xx reply or another exception, ends in a nonzero exit code in GlobalContext
 * rather than an exception out of runTask.
 */
package zero.iwidgets.tasks;

import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.xml.XMLSerializer;

/**
 * This class implements the functionality behind the "iwidget publish" command.
 */
public class Publish extends ZeroSubTask
{
    private static final String CLASS_NAME = Publish.class.getName();
    /**
     * The second argument names the resource bundle that localizes this logger's messages.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.iwidgets.tasks.messages");

    /**
     * Namespace URI for every catalog-prefixed element created in runTask.
     */
    public static final String IWIDGET_NS = "http://www.ibm.com/xmlns/atom/opensearch/iwidget/1.0/";

    /**
     * Returns the name of the command for this class.
     *
     * @return The string "iwidget publish".
     */
    @Override
    public String getCommand()
    {
        return "iwidget publish";
    }

    /**
     * Implements the "publish" command.
     *
     * @param args Command line arguments.
     */
    @Override
    public void runTask(List<String> args) throws CliException
    {
        try
        {
            // The options listed here are the only ones the parser accepts for this command.
            CommandLine parser = new CommandLine();
            List<String> options = new ArrayList<String>();
            options.add("-title");
            options.add("-version");
            options.add("-desc");
            options.add("-defURL");
            options.add("-docURL");
            options.add("-hub");
            options.add("-userid");
            options.add("-password");
            parser.setValidOptions(options, 0);
            parser.parse(args);

            // Now get all the arguments.

            String title = parser.getOption("-title");
            // A value of "_DEFAULT_" counts as absent, the same as null, for each of the five
            // required options: title, defURL, hub, userid and password.
            if ("_DEFAULT_".equals(title) || title == null)
            {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "OPTION_REQUIRED", "-title");
                throw new CliException();
            }
            
            String def = parser.getOption("-defURL");
            if ("_DEFAULT_".equals(def) || def == null)
            {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "OPTION_REQUIRED", "-defURL");
                throw new CliException();
            }
            
            String hubLocation = parser.getOption("-hub");
            if ("_DEFAULT_".equals(hubLocation) || hubLocation == null)
            {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "OPTION_REQUIRED", "-hub");
                throw new CliException();
            }
            
            String userid = parser.getOption("-userid");
            if ("_DEFAULT_".equals(userid) || userid == null)
            {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "OPTION_REQUIRED", "-userid");
                throw new CliException();
            }
            
            String pswd = parser.getOption("-password");
            if ("_DEFAULT_".equals(pswd) || pswd == null)
            {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "OPTION_REQUIRED", "-password");
                throw new CliException();
            }

            // These three options are optional and may be null. A null DOM text content leaves its
            // element empty.
            String vers = parser.getOption("-version");
            String description = parser.getOption("-desc");
            String docs = parser.getOption("-docURL");
            // A fresh random URN is made on each run, so publishing the same widget twice yields
            // two entries with different ids.
            String id = "urn:id:" + UUID.randomUUID();

            Abdera abdera = new Abdera();
            Entry entry = abdera.newEntry();
            // The Atom title gets an "Entry " prefix, but catalog:name below holds the bare title.
            entry.setTitle("Entry " + title);
            entry.setSummary(description);
            entry.setId(id);
            entry.addCategory("iwidget");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            // The catalog element lives in a throwaway DOM document. It is serialized to a string
            // and attached to the entry as XML content.
            Element elem = doc.createElementNS(IWIDGET_NS, "catalog:iwidget");
            Element name = doc.createElementNS(IWIDGET_NS, "catalog:name");
            name.setTextContent(title);
            Element version = doc.createElementNS(IWIDGET_NS, "catalog:version");
            version.setTextContent(vers);
            Element desc = doc.createElementNS(IWIDGET_NS, "catalog:description");
            desc.setTextContent(description);
            Element docURL = doc.createElementNS(IWIDGET_NS, "catalog:documentationURL");
            docURL.setTextContent(docs);
            Element defURL = doc.createElementNS(IWIDGET_NS, "catalog:definitionURL");
            defURL.setTextContent(def);
            elem.appendChild(name);
            elem.appendChild(version);
            elem.appendChild(desc);
            elem.appendChild(docURL);
            elem.appendChild(defURL);
            StringWriter sw = new StringWriter();
            XMLSerializer.serialize(sw, elem);
            entry.setContent(sw.toString(), Content.Type.XML);

            // The collection path is appended as plain text. A hub value "h" gives
            // "h/atom?collection=widgets", and a trailing slash on the hub produces a double
            // slash.
            Connection conn = new Connection(hubLocation + "/atom?collection=widgets", Connection.Operation.POST);

            // Build the config object for the protocol:
            Map<String, Object> credentials = new HashMap<String, Object>();
            credentials.put("userid", userid);
            credentials.put("password", pswd);
            // The credentials map is registered under the "https" protocol key.
            conn.setProtocolConfiguration("https", credentials);

            // The request body must be fully written before getResponse is called, which sends the
            // POST.
            OutputStream os = conn.getRequestBodyOutputStream();
            entry.writeTo(os);

            Connection.Response resp = conn.getResponse();
            String status = resp.getResponseStatus();
            // Any 2xx status string counts as success, so only other codes go down the failure
            // path. This exception is swallowed by the
            // CliException handler below, which sets the exit code but logs nothing.
            if (status == null || !status.matches("2\\d\\d"))
            {
                // For example, "201" passes the match, while "404" or a null status lands here.
                throw new CliException("Publish failed with status code " + status);
            }
            // The response body is read only when FINE logging is on, so it is not fetched
            // otherwise.
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "runTask", resp.getResponseBodyAsString());
            }
        }
        catch (CliException ce)
        {
            // An exit code already set to nonzero is kept. Only the default of 0 is raised to 1.
            if (((Integer)GlobalContext.zget("/config/exitCode", 0)).intValue() == 0)
            {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
        catch (Exception e)
        {
            // Unexpected errors, such as parser configuration or I/O failures, are logged with
            // their stack trace before the exit code is set.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", e.getMessage(), e);
            if (((Integer)GlobalContext.zget("/config/exitCode", 0)).intValue() == 0)
            {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
    }
}
