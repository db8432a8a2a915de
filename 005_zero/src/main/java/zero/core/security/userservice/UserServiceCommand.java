/*
 * Adds users to a file-based user registry or changes their passwords, either from one command
 * line or through an interactive prompt loop on standard input. main and onCliTask both pass an
 * argument array to startCommand, which uses interactive mode only when the array is empty.
 * Interactive mode asks once for an optional user-file path, then repeatedly collects a command,
 * user name, password and groups through the prompt helpers and hands each set to executeCommand.
 * executeCommand strips an optional leading "-f <path>", builds a FileBasedUserService through
 * UserServiceFactory and calls addUser or updateUser. Prompts and results go through the logger as
 * message keys rather than being printed directly.
 */
package zero.core.security.userservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Principal;
import zero.core.security.Group;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class UserServiceCommand {
    private static final String className = UserServiceCommand.class.getName();
    private static final Logger logger = Logger.getLogger(className,
                                                          "zero.core.security.userservice.resource.messages");
    private static String path = "config";
    /**
     * Default user file, used whenever no "-f <path>" prefix is given; the static block sets it to
     * "config" plus the platform separator plus "zero.users", e.g. "config/zero.users" on Unix.
     */
    private static String pathToUserFile;
    /**
     * Commands are compared case-sensitively, except EXIT, which the interactive loop matches
     * ignoring case.
     */
    private static final String CREATE = "create";
    private static final String UPDATE = "update";
    private static final String EXIT = "exit";
    private static final String HELP = "-h";
    private static final String USER_FILE_PATH = "-f";

    static {
        pathToUserFile = path + File.separator + "zero.users";
    }

    /**
     * @param args
     * 
     * arg[0]
     *     create or update
     *     
     * arg[1]
     *     username
     *     
     * arg[2]
     *     password
     *     
     * arg[3...n]
     *     groups
     */
    public static void main(String[] args) {
        logger.entering(className, "main");

        // The status is 0 on success and -1 otherwise, and it becomes the process exit code.
        int _exitStatus = startCommand(args);
        
        logger.exiting(className, "main");
        
        System.exit(_exitStatus);
    }
    
    /**
     * Expects the Global Context to hold a List<String> under "/event/args"; the status is stored
     * under "/config/exitCode" instead of ending the JVM.
     */
    public void onCliTask() {
        @SuppressWarnings("unchecked")
        List<String> args = (List<String>) GlobalContext.zget("/event/args");
        String[] argumentsAsString = args.toArray(new String[0]);
        int status = startCommand(argumentsAsString);
        GlobalContext.zput("/config/exitCode", status);
    }
    
    /**
     * Returns executeCommand's result in command-line mode, 0 once an interactive session ends,
     * and -1 when an exception is logged here or closing the reader fails.
     */
    public static int startCommand(String[] args) {
        logger.entering(className, "startCommand");
         
            int _exitStatus = -1;
    
           
            BufferedReader _bReader = null;
            try {
                
                // exitWithAbnormalCondition only logs the usage text, so processing continues; a
                // lone "-h" then reaches executeCommand, which logs usage again and returns -1.
                if (args.length > 0 && args[0].equals(HELP)) {
                    exitWithAbnormalCondition();
                }
                
                boolean isInteractive = false;
    
                if (args.length == 0) {
                    isInteractive = true;
                }
    
                String[] _params = null;
    
                // Ends up either empty or holding exactly "-f" and the path; it is filled once and
                // put in front of every interactive command.
                List<String> _paramForPathToUserFile = new ArrayList<String>();
                List<String> _paramsCmdSpec = new ArrayList<String>();
                List<String> _paramsList = new ArrayList<String>();
                if (isInteractive) {
                    LogHelper.log(logger, Level.INFO,
                                  className, "startCommand", "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE");
    
                    // The reader wraps System.in and is closed in the finally block, which also
                    // closes standard input; the user-file answer is prefixed with "-f" only when
                    // the line is not blank.
                    _bReader = new BufferedReader(new InputStreamReader(System.in));
    
                    /*
                     * Get the location of the user file.
                     */
                    getUserInput(_bReader, _paramForPathToUserFile,
                                 "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_USER_FILE_LOC",
                                 USER_FILE_PATH);
    
                    /*
                     * Start message loop.
                     */
                    while (true) {
                        try {
                            // The returned list holds the command, user name, password and any
                            // groups, or is null at the end of input. An empty first line gives an
                            // empty list, which executeCommand rejects with an invalid-parameter
                            // message.
                            _paramsCmdSpec = readParametersFromStandardInput(_bReader);
                            // A first token of "exit", in any case, or the end of input ends the loop.
                            if (_paramsCmdSpec == null || _paramsCmdSpec.size() > 0 &&
                                _paramsCmdSpec.get(0).equalsIgnoreCase(EXIT)) {
                                break;
                            }
                            // Clearing first keeps tokens from the previous command out; e.g. path
                            // "/tmp/u" and "update u1 pw" give {"-f","/tmp/u","update","u1","pw"},
                            // which executeCommand reduces to three parameters.
                            _paramsList.clear();
                            _paramsList.addAll(_paramForPathToUserFile);
                            _paramsList.addAll(_paramsCmdSpec);
                            _params = _paramsList.toArray(new String[0]);
                            executeCommand(isInteractive, _params);
                        } catch (UserServiceException e) {
                            /*
                             * No need to report back and exit the shell.
                             */
                            if (logger.isLoggable(Level.FINE)) {
                                LogHelper.log(logger, Level.FINE,
                                              className, "startCommand", e.getMessage(), e);
                            }
                        }
                    }
                    /*
                     * Command execution complete.
                     */
                    LogHelper.log(logger, Level.INFO,
                                  className, "startCommand", "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_END");
                    // Set regardless of how many commands failed, since each failure was only
                    // logged inside the loop.
                    _exitStatus = 0;
                } else {
                    _exitStatus = executeCommand(isInteractive, args);
                }

            } catch (UserServiceException e) {
                // Leaves the status at -1; an IOException while prompting also lands here, because
                // the loop catches only UserServiceException and so ends the whole session.
                LogHelper.log(logger, Level.SEVERE,
                              className, "startCommand", e.getMessage(), e);
            } catch (IOException e) {
                LogHelper.log(logger, Level.SEVERE,
                              className, "startCommand", e.getMessage(), e);
            } finally {
                try {
                    if (_bReader != null) {
                        _bReader.close();
                        _bReader = null;
                    }
                } catch (IOException e) {
                    // A close failure forces -1 even after a successful command.
                    _exitStatus = -1;
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE,
                                      className, "startCommand", e.getMessage(), e);
                    }
                } finally {
                    logger.exiting(className, "startCommand");
                }
            }

        return _exitStatus;
    }

    /**
     * Expects params as operation, user name, password and then groups, optionally preceded by
     * "-f" and a path. Bad input returns -1 without throwing: command-line mode logs the usage
     * text, interactive mode logs an invalid-parameter message.
     */
    protected static int executeCommand(boolean isInteractive,
                                        String[] params) throws UserServiceException {
        logger.entering(UserServiceCommand.class.getName(), "executeCommand");

        int _exitStatus = -1;
        UserService _us = null;
        String _pathToUserFile = null;
        
        try {
            // The count check applies only in command-line mode; an empty array is not rejected
            // here.
            if (params.length > 0 && params.length < 3 && !isInteractive) {
                /*
                 * Make sure you have right number of parameters.
                 * Usage : parm[0] -operation {create | update}
                 *         parm[1] -user username
                 *         parm[2] -password password
                 *         parm[3...n] group(s)
                 *         
                 *         -f <pathToUserFile> should be the first two parameters to 
                 *         the command line, if it is required.
                 */
                exitWithAbnormalCondition();
                return -1;
            }
            
            // The "-f" form needs at least five entries (flag, path, operation, user, password)
            // before two are dropped, e.g. {"-f","/tmp/u","update","u1","pw"} gives path "/tmp/u"
            // and params {"update","u1","pw"}. In interactive mode a shorter array keeps "-f"
            // first and ends in the invalid-parameter branch.
            if (params.length > 0 && USER_FILE_PATH.equals(params[0])) {
                if (params.length < 5) {
                    if (!isInteractive) {
                        exitWithAbnormalCondition();
                        return -1;
                    }
                } else {
                    _pathToUserFile = params[1];
                    String[] _tmp = params;
                    params = new String[_tmp.length -2];
                    for (int i = 0; i < params.length; i++) {
                        params[i] = _tmp[i+2];
                    }                
                }
            } else {
                _pathToUserFile = pathToUserFile;
            }
            
            /*
             * Create the user service instance.
             */
            Map<String, String> options = new HashMap<String, String>();
            // These overrides fix the implementation class, the file path and the registry type,
            // so the factory builds the file-based service whatever implementation the Global
            // Context names.
            String key = "/config/security/userservice/registryImpl";
            String value = FileBasedUserService.class.getName();
            options.put(key, value);
            key = "/config/security/userservice/file/pathToUserfile";
            value = _pathToUserFile;
            options.put(key, value);
            key = "/config/security/userservice/registryType";
            value = "file";
            options.put(key, value);
            
            // The factory reports construction failures as RuntimeException, which neither this
            // method nor startCommand catches.
            _us = UserServiceFactory.getUserService(options);
            
            if (_us == null) {
                UserServiceException _use = new UserServiceException("UserService is null.");
                throw _use;
            }
    
            // Every entry from index 3 on is a group; e.g. {"create","u1","pw","g1","g2"} gives
            // groups {"g1","g2"}, while no extra entries pass null rather than an empty array.
            if (params.length > 0 && params[0].equals(CREATE) && params.length > 2) {
                if (_us instanceof UserServiceSPI) {
                    UserServiceSPI _usSPI = (UserServiceSPI) _us;
        
                    List<String> _groupsList = null;
                    String[] _groups = null;
                    if (params.length > 3) {
                        _groupsList = new ArrayList<String>();
                        for (int i = 3; i < params.length; i++) {
                            _groupsList.add(params[i]);
                        }
                        _groups = _groupsList.toArray(new String[0]);
                    }
                    // A false result leaves the status at -1 and only logs the failure.
                    if (_usSPI.addUser(params[1], params[2], _groups)) {
                        _exitStatus = 0;
                        if (logger.isLoggable(Level.INFO)) {
                            LogHelper.log(logger, Level.INFO, UserServiceCommand.class.getName(),
                                          "executeCommand",
                                          "LOGKEY_FILEBASED_CMD_CREATE_RESULT_SUCCESS",
                                          new String[] { params[1] });
                        }   
                    } else {
                        if (logger.isLoggable(Level.SEVERE)) {
                            LogHelper.log(logger, Level.SEVERE, UserServiceCommand.class.getName(),
                                          "executeCommand",
                                          "LOGKEY_FILEBASED_CMD_CREATE_RESULT_FAILURE",
                                          new String[] { params[1] });
                        }
                    }
                } else {
                    UserServiceException _use =
                        new UserServiceException("UserService is not of type UserServiceSPI.");
                    throw _use;
                }
            } else if (params.length > 0 && params[0].equals(UPDATE) && params.length == 3) {
                if (_us instanceof UserServiceSPI) {
                    UserServiceSPI _usSPI = (UserServiceSPI) _us;        
        
                    // The names of the user's current Group principals are sent back with the new
                    // password, so update changes the password and keeps the memberships.
                    Set<Principal> _princs = _usSPI.getUser(params[1]);
                    List<String> _groups = new ArrayList<String>();
                    for (Principal _p : _princs) {
                        if (_p instanceof Group) {
                            _groups.add(_p.getName());
                        }
                    }
        
                    if (_usSPI.updateUser(params[1], params[2], _groups.toArray(new String[0]))) {
                        _exitStatus = 0;
                        if (logger.isLoggable(Level.INFO)) {
                            LogHelper.log(logger, Level.INFO, UserServiceCommand.class.getName(),
                                          "executeCommand",
                                          "LOGKEY_FILEBASED_CMD_UPDATE_RESULT_SUCCESS",
                                          new String[] { params[1] });
        
                        }
                    } else {
                        if (logger.isLoggable(Level.SEVERE)) {
                            LogHelper.log(logger, Level.SEVERE, UserServiceCommand.class.getName(),
                                          "executeCommand",
                                          "LOGKEY_FILEBASED_CMD_UPDATE_RESULT_FAILURE",
                                          new String[] { params[1] });
                        }
                    }
                } else {
                    UserServiceException _use =
                        new UserServiceException("UserService is not of type UserServiceSPI.");
                    throw _use;
                }
            } else {
                // Reached for an unknown operation, for a wrong count, or when "-f" was left in
                // front of the parameters.
                if (isInteractive) {
                    LogHelper.log(logger, Level.SEVERE,
                                  className, "executeCommand",
                                  "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_INVALID_PARAM");
                } else {
                    exitWithAbnormalCondition();
                    return -1;
                }
            }
                    
            return _exitStatus;
        } finally {
            logger.exiting(UserServiceCommand.class.getName(), "executeCommand");
        }
    }

    /**
     * Only logs the usage message at SEVERE; callers return -1 themselves.
     */
    protected static void exitWithAbnormalCondition() {
        logger.entering(className, "exitWithAbnormalCondition");

        if (logger.isLoggable(Level.SEVERE)) {
            LogHelper.log(logger, Level.SEVERE, className, "exitWithAbnormalCondition",
                          "LOGKEY_FILEBASED_CMD_USAGE");
        }
        logger.exiting(className, "exitWithAbnormalCondition");
    }

    /**
     * Returns the command, user name, password and any groups for "create" or "update", just the
     * word for any other non-blank first line, an empty list for a blank line, and null at end of
     * input. The match is case-sensitive, so "CREATE" asks no further questions and is then
     * rejected.
     */
    protected static List<String> readParametersFromStandardInput(BufferedReader buffReader) throws IOException {
        logger.entering(className, "readParametersFromStandardInput");
        List<String> _options = new ArrayList<String>();

        String _output =
            getUserInput(buffReader, _options, "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_NEXT_PROMPT",
                         null);
        if (_output != null) {
            if (_output.equals(CREATE)) {
                LogHelper.log(logger, Level.INFO,
                              className, "readParametersFromStandardInput",
                              "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_CREATING_USER");
                createOrUpdateUser(buffReader, _options, true);
            } else if (_output.equals(UPDATE)) {
                LogHelper.log(logger, Level.INFO,
                              className, "readParametersFromStandardInput",
                              "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_UPDATING_USER");
                createOrUpdateUser(buffReader, _options, false);
            }
        } else {
            // end of input
            _options = null;
        }

        logger.exiting(className, "readParametersFromStandardInput");
        return _options;
    }

    /**
     * Blank answers are not appended, so a blank user name leaves the password in the user-name
     * position. For create, group lines are read until a blank line or end of input.
     */
    private static void createOrUpdateUser(BufferedReader buffReader, List<String> options,
                                           boolean createUser) throws IOException {
        logger.entering(className, "createOrUpdateUser", options);

        getUserInput(buffReader, options, "LOGKEY_FILEBASED_CMD_PROMPT_USERNAME", null);
        getUserInput(buffReader, options, "LOGKEY_FILEBASED_CMD_PROMPT_PWD", null);

        if (createUser) {
            String output = null;
            do {
                output = getUserInput(buffReader, options, "LOGKEY_FILEBASED_CMD_PROMPT_GROUP", null);
            } while (output != null && output.length() > 0);
        }
        logger.exiting(className, "createOrUpdateUser");
    }

    /**
     * Logs the prompt key at INFO, reads one line and, when it is not empty, trims it and appends
     * it after requiredOptionParam when that is given. E.g. "-f" and " /tmp/u " append "-f" then
     * "/tmp/u". The trimmed line is returned; an empty line or null comes back unchanged.
     */
    private static String getUserInput(BufferedReader buffReader, List<String> options,
                                       String inputMessage,
                                       String requiredOptionParam) throws IOException {
        logger.entering(className, "getUserInput",
                        new Object[] { buffReader, inputMessage, requiredOptionParam });

        LogHelper.log(logger, Level.INFO,
                      className, "getUserInput",
                      inputMessage);
        String _line = buffReader.readLine();

        // The length is checked before trimming, so a line of spaces becomes "" and is still
        // appended; as a group answer it also ends the group loop.
        if (_line != null && _line.length() != 0) {
            _line = _line.trim();
            if (options != null) {
                if (requiredOptionParam != null) {
                    options.add(requiredOptionParam);
                }
                options.add(_line);
            } else {
                LogHelper.log(logger, Level.INFO,
                              className, "getUserInput",
                              "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_IGNORING_PARAM",
                              _line);
            }
        }
        logger.exiting(className, "getUserInput");
        return _line;
    }
}
