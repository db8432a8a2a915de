/*
 * Splits a list of command-line words into positional arguments and dash-prefixed options, where
 * an option may carry a value after '='. Callers set the accepted names and required argument
 * count with setValidOptions, and optionally turn off name checks with setValidateOptions, before
 * calling parse, which applies both checks. Each option keeps its latest value in one map and
 * every value, in order, in another. Collections are never cleared, so a second parse adds to the
 * first.
 */
package zero.cli.tasks.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.core.logging.LogHelper;

public class CommandLine {
    private static final String CLASS_NAME = CommandLine.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    private List<String> _arguments;
    /**
     * -1 turns off the positional count check; any other value must equal the count exactly or
     * parse throws.
     */
    private int requiredArgs = -1;
    private boolean validateOptions = true;

    private Set<String> _optionNames;
    /**
     * Latest value per option name; a repeated option overwrites earlier values here but not in
     * _optionsList.
     */
    private Map<String, String> _options;
    private Map<String, List<String>> _optionsList;

    public CommandLine() {
        _arguments = new ArrayList<>();
        _optionNames = new HashSet<>();
        _options = new HashMap<>();
        _optionsList = new HashMap<>();
    }

    public List<String> getArguments() {
        return _arguments;
    }

    public String getOption(String optionName) {
        return _options.get(optionName);
    }

    public List<String> getOptionList(String optionName) {
        return _optionsList.get(optionName);
    }

    /**
     * True for a bare option, which is stored as DEFAULT, or for a value Boolean.parseBoolean
     * accepts, such as -x=TRUE; -x=yes, -x=false or an absent option give false.
     */
    public boolean hasOption(String optionName) {
        String value = _options.get(optionName);
        if ((value != null) && (value.equals(CliOptions.DEFAULT))) {
            return true;
        }
        return Boolean.parseBoolean(value);
    }

    public int getNumberOfArguments() {
        return _arguments.size();
    }

    public int getNumberOfFlags() {
        return _options.size();
    }

    public void parse(List<String> args) throws CliException {
        int length = args.size();
        for (int n = 0; n < length; n++) {
            // Any word whose first character is '-' counts as an option, even a lone '-'; an empty
            // word makes charAt(0) throw StringIndexOutOfBoundsException.
            if (args.get(n).charAt(0) == '-') {
                String arg = args.get(n);
                String name = getName(arg);
                // The check uses only the text before '=', so '-f=x' is looked up as '-f'; with
                // validation off, unknown names are stored like known ones.
                if (!_optionNames.contains(name) && validateOptions) {
                    String msg = Messages.getString("Parser.invalidOption", name, getOptionNames());
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, "parse", msg);
                    throw new CliException(msg);
                }
                // Null means the word had no '='; '-f=' instead yields an empty string, so it is
                // not stored as DEFAULT.
                String value = getValue(arg);
                if (value == null) {
                    putOption(name, CliOptions.DEFAULT);
                } else {
                    putOption(name, value);
                }
            } else {
                _arguments.add(args.get(n));
            }
        }

        // The count is checked only after every word is consumed, so options may sit anywhere
        // among the positional words.
        if (requiredArgs != -1) {
            if (_arguments.size() != requiredArgs) {
                String msg = Messages.getString("Parser.wrongNumberOfArgs",
                        new Object[]{Integer.valueOf(requiredArgs), Integer.valueOf(_arguments.size())});
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, "parse", msg);
                // debug
                for (String _arg : _arguments) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, "parse", _arg);
                }
                throw new CliException(msg);
            }
        }
    }

    /**
     * Adds to the accepted names rather than replacing them; a null list leaves them unchanged but
     * still sets the required count.
     */
    public void setValidOptions(List<String> options, int requiredArgs) {
        if (options != null) {
            for (String option : options) {
                _optionNames.add(option);
            }
        }
        this.requiredArgs = requiredArgs;
    }

    private String getName(String arg) {
        String result = arg;
        int index = result.indexOf('=');
        if (index != -1)
            result = result.substring(0, index);
        return result;
    }

    /**
     * Takes the text after the first '=', so '-a=b=c' gives 'b=c' while getName gives '-a';
     * indexOf returns a position inside the string, so the length test holds whenever '=' is
     * found.
     */
    private String getValue(String arg) {
        String result = null;
        int index = arg.indexOf('=');
        if ((index != -1) && (arg.length() > index))
            result = arg.substring(index + 1);
        return result;
    }

    private String getOptionNames() {
        StringBuilder result = new StringBuilder("");
        for (String option : _optionNames) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(option);
        }
        return result.toString();
    }

    /**
     * Updates both maps together, creating an option's list on its first occurrence.
     */
    private void putOption(String name, String value) {
        _options.put(name, value);
        List<String> list = _optionsList.get(name);
        if (list == null) {
            list = new ArrayList<>();
            _optionsList.put(name, list);
        }
        list.add(value);
    }

    public Map<String, List<String>> getOptionsList() {
        return _optionsList;
    }

    public boolean isValidateOptions() {
        return validateOptions;
    }

    public void setValidateOptions(boolean validateOptions) {
        this.validateOptions = validateOptions;
    }
}
