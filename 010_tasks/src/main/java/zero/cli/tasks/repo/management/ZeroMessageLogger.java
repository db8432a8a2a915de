package zero.cli.tasks.repo.management;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.util.AbstractMessageLogger;
import org.apache.ivy.util.Message;

import zero.cli.tasks.Monitor;
import zero.core.logging.LogHelper;

/**
 * Routes Ivy messages to the monitor, or to java.util.logging when no monitor is set. Ivy's own
 * output stays below INFO; user-facing problems are collected into the per-module error reports
 * (see {@link Report}) from the module being resolved and the rejected, found and checksum messages.
 */
public class ZeroMessageLogger extends AbstractMessageLogger {

    private static final String CLASS_NAME = ZeroMessageLogger.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);

    private static final String RESOLVING = "== resolving dependencies ";
    private static final String REJECTED = ": rejected by version matcher: ";

    private Monitor monitor;

    /**
     * Rejected revisions of the current module, gathered over several messages and reset whenever
     * a new module starts resolving.
     */
    private List<String> rejected = new ArrayList<String>();

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }

    public void log(String msg, int level) {
        // Collection runs before routing, so reports are gathered whether or not a monitor is set
        // and whatever the log level.
        collect(msg);
        Level jul = toLevel(level);
        if (monitor != null) {
            monitor.subTask(msg, jul);
        } else if (log.isLoggable(jul)) {
            LogHelper.log(log, jul, CLASS_NAME, "log", msg);
        }
    }

    public void rawlog(String msg, int level) {
        log(msg, level);
    }

    protected void doProgress() {
    }

    protected void doEndProgress(String msg) {
        if (msg != null) {
            log(msg, Message.MSG_VERBOSE);
        }
    }

    /**
     * Even ERR and WARN map below INFO, so Ivy's own output stays hidden at default logging;
     * problems reach users through Report instead.
     */
    private Level toLevel(int level) {
        switch (level) {
            case Message.MSG_ERR:
            case Message.MSG_WARN:
                return Level.FINE;
            case Message.MSG_INFO:
                return Level.FINER;
            default:
                return Level.FINEST;
        }
    }

    /**
     * "== resolving dependencies parent->org#name;rev [conf]" makes org#name;rev the current module,
     * with an empty report list in the context's module map. Finding the module clears its list;
     * downloading the artifacts ends the current module.
     */
    @SuppressWarnings("unchecked")
    private void collect(String msg) {
        if (msg == null) {
            return;
        }
        ZeroContext context = ZeroContext.getContext();
        Object modules = context.get(Report.MODULES);
        if (msg.startsWith(RESOLVING)) {
            int start = msg.indexOf("->");
            int end = msg.indexOf(" [");
            // "== resolving dependencies a#b;1->c#d;2 [default]" gives "c#d;2". Without "->", or
            // with one after " [", the name starts after "== resolving dependencies for ". With no
            // " [", end is -1 and no module is set.
            start = (start == -1 || start > end) ? RESOLVING.length() + "for ".length() : start + 2;
            if (end > start) {
                String module = msg.substring(start, end);
                context.set(Report.CURRENT_MODULE, module);
                rejected.clear();
                // An existing list is kept, so reports from an earlier pass over the same module
                // survive.
                if (modules instanceof Map && !((Map<String, Object>) modules).containsKey(module)) {
                    ((Map<String, Object>) modules).put(module, new ArrayList<ErrorReport>());
                }
            }
            return;
        }
        if (msg.startsWith(":: downloading artifacts ::")) {
            // artifact failures are not tied to the module resolved last
            context.set(Report.CURRENT_MODULE, null);
            return;
        }
        Object module = context.get(Report.CURRENT_MODULE);
        Object reports = (modules instanceof Map && module != null) ? ((Map<String, Object>) modules).get(module) : null;
        if (!(reports instanceof List)) {
            return;
        }
        String name = module.toString();
        // The prefix runs up to and including ';', so finding any revision of the module clears
        // its earlier failures. A name without ';' leaves the prefix as just "\tfound ".
        if (msg.startsWith("\tfound " + name.substring(0, name.indexOf(';') + 1)) && msg.contains(" in ")) {
            ((List<ErrorReport>) reports).clear();
        } else if (msg.contains(REJECTED) && msg.endsWith(")")) {
            // the growing list replaces the earlier rejected report of this module
            rejected.add(msg.substring(msg.lastIndexOf('(') + 1, msg.length() - 1));
            for (Iterator<ErrorReport> iter = ((List<ErrorReport>) reports).iterator(); iter.hasNext();) {
                if (iter.next().getType() == ErrorReport.Type.rejected) {
                    iter.remove();
                }
            }
            Report.reportRejectedModules(Level.WARNING, rejected);
        } else if (msg.contains("invalid ") && msg.contains(": expected=") && msg.contains(" computed=")) {
            // The checksum detail is the message from "invalid " onward.
            Report.reportChecksumFailure(Level.WARNING, msg.substring(msg.indexOf("invalid ")));
        }
    }
}
