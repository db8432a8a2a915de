/*
 * Holds one process run's return code together with its captured standard output and standard
 * error lines, exactly as handed to the constructor.
 */
package zero.cli.tasks.utils;

import java.util.List;

public class InvokeResult {
    private int fRc;
    private List<String> fStdout;
    private List<String> fStderr;

    public InvokeResult(int rc, List<String> stdout, List<String> stderr) {
        fRc = rc;
        fStdout = stdout;
        fStderr = stderr;
    }

    public int getRc() {
        return fRc;
    }

    public List<String> getStdout() {
        return fStdout;
    }

    public List<String> getStderr() {
        return fStderr;
    }
}
