/*
 * Drains an external process's standard output and error on two background threads. Each line is
 * copied both to a logging print stream at the custom STDOUT or STDERR level and to a shared
 * in-memory buffer. The constructor starts both threads at once, so output is read while the
 * process runs. waitFor waits for the process to exit and then, for a bounded time, for the
 * threads; getOutput reads the buffer afterwards.
 */
package zero.management.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import zero.core.logging.LoggingOutputStream;

/**
 * Wrapper class for running external processes with logging for the std out and std err
 */
public class LoggingProcessWrapper {

    /**
     * Milliseconds passed to Thread.join for each thread, so waitFor can wait up to 4 seconds
     * after the process exits.
     */
    public static final int THREAD_TIMEOUT = 2000;  // max amount of time to wait for the outputThrower threads

    Process process;

    StringWriter processOutput = new StringWriter();
    /**
     * Written by both reader threads, so lines from the two streams land in arrival order, not
     * grouped by stream.
     */
    PrintWriter processWriter = new PrintWriter(processOutput, true);

    OutputThrower stdThread;
    OutputThrower errThread;


    public LoggingProcessWrapper(Process process) {
        this.process = process;
        setupOutputSinks();
    }

    public int waitFor() throws InterruptedException {
        int result = process.waitFor();

        // give time for the pending logs to catchup
        stdThread.join(THREAD_TIMEOUT);
        errThread.join(THREAD_TIMEOUT);

        return result;
    }

    public String getOutput() {
        return processOutput.toString();
    }



    private void setupOutputSinks() {
        InputStream inputStream = process.getInputStream();
        InputStream errorStream = process.getErrorStream();

        PrintStream stdLoggingStr = LoggingOutputStream.createPrintStream(ExternalStdOutErrLevels.STDOUT);
        PrintStream errLoggingStr = LoggingOutputStream.createPrintStream(ExternalStdOutErrLevels.STDERR);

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
            try {
                String line;
                // readLine returns null at end of stream, when the process closes that output,
                // which ends the thread. An IOException also ends it without recording anything.
                while ((line = source.readLine()) != null) {
                    sink.println(line);
                    processWriter.println(line);
                }
            } catch (IOException e) {
            }
        }
    }
}
