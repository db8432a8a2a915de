package zero.acf;

/**
 * Failure of active content filtering. The message is the key of the failure in the bundle
 * zero.acf.resource.messages; the cause is the underlying error.
 */
public class ACFException extends Exception {

    /**
     * The key is also what getMessage() returns; the cause is stored as given.
     */
    private static final long serialVersionUID = 1L;

    public ACFException(String key, Throwable cause) {
        super(key, cause);
    }
}
