/*
 * Parses one sort key such as "+number(price)" or "-name" into a direction, a value type and a
 * selector, and converts raw string values into Comparable keys of that type for sorting. The
 * constructor does all validation, and getValue then dispatches on the type string, returning null
 * for any type other than the three supported ones.
 */
package zero.assemble.flow.util;

import java.text.Collator;
import java.util.HashSet;
import java.util.Set;

public class OrderItem {
    public static final String DATE_TIME = "dateTime"; //$NON-NLS-1$

    public static final String NUMBER = "number"; //$NON-NLS-1$

    public static final String STRING = "string"; //$NON-NLS-1$

    public static final Set<String> SUPPORTED_TYPES = new HashSet<String>();

    /**
     * Shared collator for the default locale; string values become CollationKeys, so comparison
     * follows locale rules rather than raw character codes.
     */
    private final static Collator collator = Collator.getInstance();

    private String select = null;

    /**
     * Descending is the default: only a leading '+' sets ascending, while a leading '-' or no sign
     * at all leaves it false.
     */
    private boolean ascending = false;

    private String type = STRING;

    static {
        SUPPORTED_TYPES.add(STRING);
        SUPPORTED_TYPES.add(NUMBER);
        SUPPORTED_TYPES.add(DATE_TIME);
    }

    public OrderItem(String item) {
        select = item.trim();

        if (select.startsWith("+")) { //$NON-NLS-1$
            ascending = true;
            select = select.substring(1);
        } else if (select.startsWith("-")) { //$NON-NLS-1$
            select = select.substring(1);
        }

        // Trace for "-number(age)": the sign is stripped, n is 6, type becomes "number" and select
        // becomes "age". An empty prefix, as in "(name)", means string.
        int n = select.indexOf('(');
        if (n != -1) {
            if (!select.endsWith(")")) //$NON-NLS-1$
                throw new IllegalArgumentException("Bad order format! It should be sth like \"-number(age)\"!"); //$NON-NLS-1$

            type = select.substring(0, n);
            if (type.length() == 0) {
                type = STRING;
            }
            if (!SUPPORTED_TYPES.contains(type))
                throw new IllegalArgumentException(
                        "Bad data type format! \"string\", \"number\" and \"dateTiem\" are supported!"); //$NON-NLS-1$

            select = select.substring(n + 1, select.length() - 1).trim();

            if (select.length() == 0)
                throw new IllegalArgumentException(
                        "Bad XPath! \"string\", \"number\" and \"dateTiem\" are supported!"); //$NON-NLS-1$
        }
    }

    public boolean isAscending() {
        return ascending;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public String getType() {
        return type;
    }

    /**
     * Number values go through Double.parseDouble, so non-numeric text throws
     * NumberFormatException. A type set through setType that is not one of the three names yields
     * null.
     */
    public Comparable getValue(String value) {
        Comparable result = null;
        if (type.equals(STRING)) {
           result = collator.getCollationKey(value);
        } else if (type.equals(NUMBER)) {
            result = Double.parseDouble(value);
        } else if (type.equals(DATE_TIME)) {
            result = DateUtil.parseDate(value);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (ascending) {
            builder.append('+');
        } else {
            builder.append('-');
        }
        if (!type.equals(STRING)) {
            builder.append(type);
            builder.append('(');
            builder.append(select);
            builder.append(')');
        } else {
            builder.append(select);
        }
        return builder.toString();
    }

    public void setType(String type) {
        this.type = type;
    }
}
