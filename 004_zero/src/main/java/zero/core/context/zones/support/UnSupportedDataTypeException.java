package zero.core.context.zones.support;

/**
 * A zone data type not supported. Thrown when the zone data type is not
 * supported
 *
 *
 */
public class UnSupportedDataTypeException extends IllegalArgumentException {

    /**
     * The value that could not be encoded, kept for whoever catches the exception.
     */
    protected Object offender;

    public Object getOffender() {
        return offender;
    }

    public void setOffender(Object offender) {
        this.offender = offender;
    }
    private static final long serialVersionUID = -4226602508988580268L;
}
