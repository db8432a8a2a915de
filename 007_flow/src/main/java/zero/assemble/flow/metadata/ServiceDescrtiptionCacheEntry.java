/*
 * Parses an Atom entry stored in a file with Abdera and keeps the resulting Metadata, built from
 * that entry and a caller-given name, as a file-backed cache entry. Parsing happens once in the
 * constructor, so a file that cannot be read or parsed makes construction throw and no entry is
 * produced.
 */
package zero.assemble.flow.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Entry;
import org.apache.abdera.parser.Parser;

import zero.assemble.flow.util.FileCacheEntry;

public class ServiceDescrtiptionCacheEntry extends FileCacheEntry {
    private static final String CLASS_NAME = ServiceDescrtiptionCacheEntry.class
            .getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            ServiceDescrtiptionCacheEntry.class.getPackage().getName()
                    + ".messages");
    private static final long serialVersionUID = -7888933119097268961L;

    protected ServiceDescrtiptionCacheEntry(File file, String name)
            throws Exception {
        super(file);
        Abdera abdera = new Abdera();
        Parser parser = abdera.getParser();
        InputStream fis = null;
        try {
            fis = new FileInputStream(file);
            Document<Entry> doc = parser.parse(fis);
            // The root is cast to Entry, so the file must hold a single Atom entry document and
            // not a feed.
            metadata = new Metadata(name, (Entry) doc.getRoot());
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception ex) {
                    // A close failure is only logged, so it neither hides a parse exception nor
                    // fails a load that succeeded.
                    logger.log(Level.INFO, "FILE_INPUT_CLOSE_FAILED", ex);
                }
        }
    }

    public Metadata getMetadata() {
        return metadata;
    }

    private Metadata metadata;
}
