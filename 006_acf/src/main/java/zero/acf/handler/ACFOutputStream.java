package zero.acf.handler;

import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Base of the response streams that filter the body before it reaches the original stream.
 * Subclasses set up their processor on the first write in initializeOutputStream.
 */
public abstract class ACFOutputStream extends OutputStream {

    protected OutputStream _os;
    protected Writer _sink;
    protected String _contentType;
    protected ArrayList<String> _contentTypesInConfig;
    protected String _configFile;

    /**
     * Stores the arguments as given, without copies or checks; subclasses use them once
     * initializeOutputStream runs on the first write.
     */
    protected ACFOutputStream(OutputStream os, Writer sink, String contentType,
        ArrayList<String> contentTypesInConfig, String configFile) {
        _os = os;
        _sink = sink;
        _contentType = contentType;
        _contentTypesInConfig = contentTypesInConfig;
        _configFile = configFile;
    }

    protected abstract void initializeOutputStream() throws java.io.IOException;
}
