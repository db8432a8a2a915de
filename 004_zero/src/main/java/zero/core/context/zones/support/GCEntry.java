package zero.core.context.zones.support;

/**
 * One key and value read back from a persisted zone store.
 */
public class GCEntry {

    /**
     * Both fields stay null until their setters run, and the setters accept any value, null
     * included.
     */
    private String key;
    private Object value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
