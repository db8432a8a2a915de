package zero.resource.exceptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values that fail the validation of their fields: the messages of each field by field name. */
public class ValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Insertion order is kept, so fields appear in the order their messages were first set.
     */
    private Map<String, List<String>> messages = new LinkedHashMap<String, List<String>>();

    public ValidationException() {
    }

    public Map<String, List<String>> getMessages() {
        return messages;
    }

    /** The messages of one field, or null when it has none. */
    public List<String> getMessages(String field) {
        return messages.get(field);
    }

    /**
     * Replaces the whole map; later setMessage calls add to the map given here.
     */
    public void setMessages(Map<String, List<String>> messages) {
        this.messages = messages;
    }

    public void setMessage(String field, String message) {
        List<String> list = messages.get(field);
        if (list == null) {
            list = new ArrayList<String>();
            messages.put(field, list);
        }
        list.add(message);
    }

    @Override
    public String getMessage() {
        // The map's text, e.g. {name=[message]}, so a logged exception shows every field.
        return String.valueOf(messages);
    }
}
