/*
 * Runs an external command at most once in a checked working directory and waits for its exit
 * code. The constructor validates the directory and sets up shared state; setOutputFiles must be
 * called before run for a stream to go to a file instead of its in-memory list. run starts the
 * process, gives stdout and stderr each their own background thread that reads line by line, then
 * blocks on waitFor. A lock-guarded started flag makes any later run call return the stored code
 * instead of starting another process.
 */
package zero.cli.tasks.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

//--------------------------------------------------------------------------
// Executes a command in a working directory and collects its stdout and
// stderr, either into lists or into files.
//--------------------------------------------------------------------------
public class TaskInvoker {

    /**
     * Guards only the test-and-set of fStarted, so two concurrent run calls cannot both start the
     * process.
     */
    private Object  fLock;
    private boolean fStarted;
    private File    fWorkingDirectory;
    private List<String> fCommand;
    private List<String> fStdout;
    private List<String> fStderr;
    /**
     * Stays -1 until waitFor returns, and a repeated run call returns whatever value is here.
     */
    private int     fReturnCode;
    private Process fProcess;
    /**
     * When non-null, stdout is written to this file and fStdout stays empty; the same holds for
     * fStderrWriter and fStderr.
     */
    private FileWriter    fStdoutWriter;
    private FileWriter    fStderrWriter;
    private String fZeroHome;
    
    /**
     * Arrays.asList wraps the caller's array rather than copying it, but run copies the entries
     * into a fresh list before starting the process.
     */
    public TaskInvoker(String workingDirectory, String[] command) {
        initialize(workingDirectory, Arrays.asList(command));
    }

    public TaskInvoker(String workingDirectory, List<String> command) {
        initialize(workingDirectory, command);
    }

    public int run() throws IOException, InterruptedException {
        List<String> completeCommand = new ArrayList<String>();
        completeCommand.addAll(fCommand);
        return run(fWorkingDirectory, completeCommand);
    }

    public int getReturnCode() {
        return fReturnCode;
    }

    public void setZeroHome(String zeroHome) {
        fZeroHome = zeroHome;
    }

    /**
     * Either name may be null to keep that stream in its list. FileWriter creates or truncates the
     * file at once, so the file is emptied here even before run. An IOException is rethrown as
     * IllegalArgumentException naming the file.
     */
    public void setOutputFiles(String stdoutFile, String stderrFile) {
        if (stdoutFile != null) {
            try {
                fStdoutWriter = new FileWriter(stdoutFile);
            }
            catch(java.io.IOException e) {
                throw new IllegalArgumentException("File Creation Error - STDOUT FILE: '" + stdoutFile + "'");
            }
        }
        if (stderrFile != null) {
            try {
                fStderrWriter = new FileWriter(stderrFile);
            }
            catch(java.io.IOException e) {
                throw new IllegalArgumentException("File Creation Error - STDERR FILE: '" + stderrFile + "'");
            }
        }
    }
    
    public List<String> getStdout() {
        return fStdout;
    }

    public List<String> getStderr() {
        return fStderr;
    }

    //------------------------------------------------------------------------
    // internal methods to run the command
    //------------------------------------------------------------------------

    private void initialize(String workingDirectory, List<String> command) {
        // The directory is checked before any other field is set, so a missing path or a plain
        // file throws IllegalArgumentException.
        fWorkingDirectory = new File(workingDirectory);
        if (!fWorkingDirectory.exists() ) {
          throw new IllegalArgumentException("directory does not exist: '" + workingDirectory + "'");
        } else if (!fWorkingDirectory.isDirectory()) {
          throw new IllegalArgumentException("expected directory is a file: '" + workingDirectory + "'");
        }
        
        fLock = new Object();        
        fStarted = false;
        fCommand = command;
        // Synchronized because reader threads append while other threads may read through
        // getStdout and getStderr.
        fStdout  = Collections.synchronizedList(new ArrayList<String>());
        fStderr  = Collections.synchronizedList(new ArrayList<String>());
        fReturnCode = -1;
    }
    
    private int run(File cwd, List<String> command) throws IOException, InterruptedException {
        synchronized(fLock) {
            // A second call never reruns the command: it gets -1 while the first call is still
            // waiting, otherwise the first exit code.
            if (fStarted) {
                return getReturnCode();
            }
            else {
                fStarted = true;
            }
        }

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.directory(cwd);
        
        // ProcessBuilder starts from a copy of the current environment, so only Windows children
        // get the extra ZERO_EXIT_CMD=true entry.
        if(isWindows()) {
            Map<String, String> env = processBuilder.environment();
            env.put("ZERO_EXIT_CMD", "true");
        }

        fProcess = processBuilder.start();

        // Both streams are drained on their own threads before waitFor, because a child that fills
        // an unread pipe buffer would block and never exit.
        if (fStdoutWriter != null) {
            runInputStreamProcessorToFile(fStdoutWriter, fProcess.getInputStream());
        }
        else {
            runInputStreamProcessor(fStdout, fProcess.getInputStream());
        }

        if (fStderrWriter != null) {
            runInputStreamProcessorToFile(fStderrWriter, fProcess.getErrorStream());
        }
        else {
            runInputStreamProcessor(fStderr, fProcess.getErrorStream());
        }

        // Blocks until the process exits; an InterruptedException propagates and leaves
        // fReturnCode at -1.
        fReturnCode = fProcess.waitFor();
        return fReturnCode;
    }
    
    /**
     * Only usable after run has started the process, since fProcess is null until then.
     */
    public void destroy(){
    	fProcess.destroy();
    }
    
    /**
     * Case-insensitive substring test, e.g. "Windows 10" upper-cases to "WINDOWS 10" and matches.
     */
    static boolean isWindows() {
        String osName = System.getProperty("os.name");
        return osName.toUpperCase().indexOf("WINDOWS") >= 0;
    }

    private void runInputStreamProcessor(final List<String> outputList,final InputStream iStream) {

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                   processInputStream(outputList, iStream);
                }
                catch (java.io.IOException e) {
                   // A read failure becomes one extra line in the same list, so callers see it
                   // among the output.
                   outputList.add("Error processing output stream: " + e);
                }
            }
        };
        new Thread(runnable, this.getClass().getName() + " stream processor").start();
    }

    private void processInputStream(final List<String> outputList,final InputStream iStream) throws IOException {
        InputStreamReader isReader = new InputStreamReader(iStream);
        BufferedReader bReader     = new BufferedReader(isReader);
        String line;
        // readLine strips line terminators and returns null at end of stream, which comes once the
        // process closes its side.
        while (null != (line=bReader.readLine())) {
            outputList.add(line);
        }
        bReader.close();
    }

    private void runInputStreamProcessorToFile(final FileWriter writer, final InputStream iStream) {

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                   processInputStreamToFile(writer, iStream);
                }
                catch (java.io.IOException e) {
                   // ignored
                }
            }
        };
        new Thread(runnable, this.getClass().getName() + " stream processor").start();
    }

    private void processInputStreamToFile(final FileWriter writer,final InputStream iStream) throws IOException {
        InputStreamReader isReader = new InputStreamReader(iStream);
        BufferedReader bReader     = new BufferedReader(isReader);
        String line;
        while (null != (line=bReader.readLine())) {
            // Each line gets "\n" on every platform and is flushed at once, so the file holds
            // every line read so far.
            writer.write(line + "\n");
            writer.flush();
        }
        bReader.close();
    }
}
