/*
 * Drains a started process's stdout and stderr on two threads, each sending every line to a
 * logging print stream at its custom level and to one shared text buffer. The constructor starts
 * both threads at once, so neither pipe fills up and stalls the process. waitFor returns the exit
 * code once the process ends and each thread has finished or its wait has run out. getOutput then
 * holds the lines of both streams in the order they arrived.
 */
package zero.cli.tasks.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import zero.core.logging.LoggingOutputStream;

/**
 * Handles an external process's stdout and stderr to direct their output at
 * the appropriate logger level.
 *
 */
public class LoggingProcessWrapper {

    /**
     * Milliseconds waitFor allows each reader thread after the process exits; lines not read by
     * then are missing from getOutput.
     */
    public static final int THREAD_TIMEOUT = 2000;
    
    Process process;

    StringWriter processOutput = new StringWriter();
    PrintWriter processWriter = new PrintWriter(processOutput, true);
    
    OutputThrower stdThread;
    OutputThrower errThread;

    /**
     * Constructs a new LoggingProcessWrapper.
     *
     * @param process The process that is to be watched
     */
    public LoggingProcessWrapper(Process process){
        this.process = process;
        setupOutputSinks();
    }

    public int waitFor() throws InterruptedException{
        int result = process.waitFor();
        // The joins come after the process exits, so output still buffered in the pipes can be
        // read before the exit code is returned.
        stdThread.join(LoggingProcessWrapper.THREAD_TIMEOUT);
        errThread.join(LoggingProcessWrapper.THREAD_TIMEOUT);
        return result;
    }

    public String getOutput() {
        return processOutput.toString();
    }

    private void setupOutputSinks() {

        InputStream inputStream = process.getInputStream();
        InputStream errorStream = process.getErrorStream();

        PrintStream stdLoggingStr =
            LoggingOutputStream.createPrintStream(ExternalStdOutErrLevels.STDOUT);
        PrintStream errLoggingStr =
            LoggingOutputStream.createPrintStream(ExternalStdOutErrLevels.STDERR);

        stdThread = new OutputThrower(inputStream, stdLoggingStr);
        errThread = new OutputThrower(errorStream, errLoggingStr);

        stdThread.start();
        errThread.start();
    }


    private class OutputThrower extends Thread {

        private BufferedReader source;
        private PrintStream sink;
        
        OutputThrower(InputStream source, PrintStream sink) {
            this.source = new BufferedReader(new InputStreamReader(source));
            this.sink = sink;
        }
        
        @Override
        public void run() {
            String line;
            try {
                while ((line = source.readLine()) != null) {
                    sink.println(line);
                    // Both threads write here; PrintWriter methods lock the writer, so each line
                    // stays whole, though the order between streams is not fixed.
                    processWriter.println(line);
                }
            } catch (IOException ignoreMe) {
            }
        }
    }
}
