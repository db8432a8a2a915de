/*
 * Input constraint of an activity. The occurrence text given to the constructors, such as "1",
 * "*", "0..1" or "1..*", is parsed into min and max counts, where a max of -1 means unbounded. It
 * also inherits tag parsing from its base class.
 */
package zero.assemble.flow.metadata;

import java.util.Map;

public class Input extends ElementWithTags {
    private static final String OCCURRENCE = "occurrence";
    private static final long serialVersionUID = 6122177773795222763L;
    private String occurrence;

    /**
     * The minimal occurrence number
     */
    private int min;

    /**
     * The maximal occurrence number, -1 for unbounded
     */
    private int max;

    public Input() {
    }

    public Input(Object occurrence) {
        // Any object is accepted and its toString() is parsed. A null argument throws
        // NullPointerException.
        this.occurrence = occurrence.toString();
        parseOccurrence(this.occurrence);
    }

    public Input(zero.assemble.flow.metadata.fom.Input input) {
        super(input);
        this.occurrence = input.getOccurrence();
        parseOccurrence(this.occurrence);
    }

    public Input(Map<String, Object> input) {
        super(input);
        this.occurrence = (String) input.get(OCCURRENCE);
        parseOccurrence(this.occurrence);
    }

    /**
     * Parses an occurrence such as "1", "*", "0..1" or "1..*"
     *
     * @param occurrence
     */
    private void parseOccurrence(String occurrence) {
        // A null occurrence leaves both min and max at 0.
        if (occurrence != null) {
            // Splits on the literal "..". For example, "1..*" gives ["1", "*"], so min is 1 and
            // max is -1, while "2" gives one part, so min and max are both 2.
            String[] inputNumber = occurrence.split("\\.\\.");
            if (inputNumber.length == 1) {
                if (occurrence.equals("*")) {
                    this.min = 0;
                    this.max = -1;
                } else {
                    // Non-numeric text other than "*" throws NumberFormatException here.
                    this.min = Integer.valueOf(occurrence);
                    this.max = this.min;
                }
            } else if (inputNumber.length == 2) {
                this.min = Integer.valueOf(inputNumber[0]);
                if (inputNumber[1].equals("*")) {
                    this.max = -1;
                } else {
                    this.max = Integer.valueOf(inputNumber[1]);
                }
            }
        }
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
