/*
 * Mutable holder that Main fills while parsing the command line: single-valued options, repeatable
 * option lists, then the task name and its remaining arguments.
 */
package zero.core;

import java.util.ArrayList;
import java.util.List;

public class ParsedArgs {

    public String apphome = null;
    public String clitaskshome = null;
    public List<String> preconfig = new ArrayList<String>();
    public List<String> postconfig = new ArrayList<String>();
    public String logfile = null;
    /**
     * Each entry is a name=level assignment; a bare -loglevel=X is stored as .level=X.
     */
    public List<String> loglevels = new ArrayList<String>();
    public List<String> logprops = new ArrayList<String>();
    /**
     * Becomes help when no argument follows the options.
     */
    public String taskname = null;
    public List<String> taskargs = new ArrayList<String>();
}
