/*
 * Runs a text file of SQL statements against a configured database as a command-line task. execute
 * works out the database key and file from the event arguments and configuration, creates a
 * Manager for that key, and passes a reader over the file to runStatements. runStatements reads
 * the file line by line inside one data.inTransaction call and sends each delimiter-terminated
 * statement to data.update. data must be set by execute before runStatements runs, since the
 * anonymous transaction reaches it through ExecuteSql.this.
 */
package zero.data.tasks;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.ConnectException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.data.LocalTransaction;
import zero.data.Manager;
import zero.util.ExceptionUtils;

public class ExecuteSql {
    private static final String CLASS_NAME = ExecuteSql.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.data.messages");

    /**
     * Null until execute reaches Manager.create; the transaction body in runStatements reads it
     * from there.
     */
    private Manager data = null;

    /** the db being used */
    private String dbKey = null;
    /**the SQL text file */
    private File src = null;
    /**delimiter to be used */
    private String delimiter = ";";

    public void onCliTask() throws Exception {
        execute();
    }

    public void execute() throws Exception {
        final String METHOD_NAME = "execute";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        List<String> args = (List<String>) GlobalContext.zget("/event/args");
        String sqlFileName = null;
        // With two arguments the first is the database key and the second the SQL file; with one
        // argument only the file is given and the key must come from configuration.
        if (args.size() == 2 ) {
            dbKey = (String)args.get(0);
            sqlFileName = (String)args.get(1);
        } else if ( args.size() == 1 ) {
            sqlFileName = (String)args.get(0);
            dbKey = (String)GlobalContext.zget("/config/defaults/dbKey");
            if(null == dbKey) {
                // Without a default key, a single entry under /config/db is taken as the database,
                // using the text after its last slash: /config/db/mydb gives mydb. Zero or several
                // entries leave the choice open, so usage is logged and nothing runs.
                List<String> dbKeyPaths = GlobalContext.zlist("/config/db");
                if(dbKeyPaths.size() == 1) {
                    String dbKeyPath = dbKeyPaths.get(0);
                    dbKey = dbKeyPath.substring(dbKeyPath.lastIndexOf('/') + 1);
                } else {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "TASK_INFO");
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "TASK_USAGE");
                    return;
                }
            }
        } else {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "TASK_USAGE");
            return;
        }

        //Validate the file that was passed in:
        src = VDirectory.getVFile(sqlFileName);
        if (null== src || !src.isFile()) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "TASK_SQL_FILE_MISSING", src);
        }

        data = Manager.create(dbKey);
        try {
            runStatements( new FileReader(src) );
        } catch(FileNotFoundException e ) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "FILE_NOT_FOUND", sqlFileName, e);
        } catch(ConnectException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "CONNECTION_FAILED", dbKey, e);
        } catch(IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "FILE_NOT_READ", sqlFileName, e);
        } catch (DataRuntimeException e) {
            // Data errors are not logged here; the innermost cause is rethrown to the caller of
            // execute, whereas the other failures above are only logged.
            Exception root = (Exception) ExceptionUtils.getRootCause(e);
            throw root;
        } catch (Exception e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "RANDOM_ERROR", sqlFileName, e);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    protected void runStatements(Reader reader)  throws Exception {
        final String METHOD_NAME = "runStatements";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, reader);
        }

        final BufferedReader in = new BufferedReader(reader);

        //local scope variable for inner class
        final String delimiter = this.delimiter;

        data.inTransaction(new LocalTransaction() {
            private String line;
            @Override
            public void execute() throws Exception {
                StringBuffer sql = new StringBuffer();
                // Each line is trimmed and lines starting with // or -- are skipped; every other
                // line is appended after a space, so one statement can span several lines.
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("//")) {
                        continue;
                    }
                    if (line.startsWith("--")) {
                        continue;
                    }
                    sql.append(" ").append(line);
                    // Only a delimiter at the very end of the buffered text ends a statement, and
                    // text left after the last delimiter in the file is never run. For lines
                    // 'CREATE TABLE t (' and 'id INT);' the buffer is ' CREATE TABLE t ( id INT);'
                    // and the statement sent is ' CREATE TABLE t ( id INT)'.
                    if (sql.toString().endsWith(delimiter)) {
                        String sqlStatement = sql.substring(0, sql.length() - delimiter.length());
                        sql = new StringBuffer();
                        if("".equals(sqlStatement) ) {
                            return;
                        }
                        try {
                            // A failing statement is logged at INFO and reading goes on with the
                            // next one instead of ending the transaction body.
                            ExecuteSql.this.data.update(sqlStatement);
                            LogHelper.log(logger, Level.INFO, CLASS_NAME, "execute", "TASK_SQL", sqlStatement);
                        } catch (DataRuntimeException e) {
                            LogHelper.log(logger, Level.INFO, CLASS_NAME, "execute", "TASK_SQL_STATEMENT_FAILED", sqlStatement);
                        }
                    }
                }
            }
        });
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }
}
