/*
 * Serializes a Java object graph to JSON text on a Writer by recursive dispatch on each value's
 * type. encode calls write with a fresh identity map and the root path $jref:this. Each map,
 * collection, array, iterator or bean records its path in that map before its children are
 * written. A later visit to the same instance from inside its own subtree is written as that path
 * string instead of recursing. Registered custom converters are tried before any built-in handling
 * and receive this encoder to write through. The layout hooks do nothing here, which gives compact
 * output, and a subclass can override them to add formatting.
 */
package zero.json.internal;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Serializer;
import zero.json.converters.Encoder;

/**
 *  <p>Main class used for converting a java object into it's JSON format.</p>
 */
public class JsonEncoder implements Serializer {
    private static String CLASS_NAME = JsonEncoder.class.getCanonicalName();

    private static final Logger _logger =
        Logger.getLogger(JsonEncoder.CLASS_NAME, "zero.kernel.messages");

    /**
     * Reference paths start with this prefix and grow with .name for properties and [i] for
     * elements, as in $jref:this.items[2].
     */
    public static final String JREF_PREFIX = "$jref:";

    private Writer writer;

    /**
     * <p>Create an encoder writing its JSON output to the passed in writer.</p>
     */
    public JsonEncoder(Writer writer) {
        this.writer = writer;
    }

    /**
     * Output is UTF-8 and buffered, so data is only guaranteed to reach the stream after flush or
     * close.
     */
    public JsonEncoder(OutputStream os) throws UnsupportedEncodingException {
        this.writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
    }

    /**
     * <p>Encode the java object into a JSON format.</p>
     */
    public void encode(Object bean)
               throws IllegalArgumentException, IntrospectionException,
                      IllegalAccessException, InvocationTargetException, IOException {
        // A new IdentityHashMap on each call keeps paths from earlier encode calls out of this one
        // and compares by identity, so equal but distinct objects are not taken as references.
        this.write(bean, new IdentityHashMap<Object, String>(), JREF_PREFIX + "this");
    }

    /**
     * <p>Flush/push the written data.</p>
     */
    public void flush() throws IOException {
        this.writer.flush();
    }

    /**
     * <p>Close the underlying stream writer.</p>
     */
    public void close() throws IOException {
        this.writer.close();
    }

    /**
     * <p>Write out the string passed in.</p>
     */
    public void writeRawString(String s) throws IOException {
        this.writer.write(s);
    }

    /**
     * <p>Write out a NULL value.</p>
     */
    public void writeNull() throws IOException {
        this.writeRawString("null");
    }

    /**
     * <p>Write out the number passed in.</p>
     */
    public void writeNumber(Number value) throws IOException {
        if (null == value) {
            this.writeNull();

            return;
        }

        // JSON has no literal for NaN or the infinities, so these Float and Double values are
        // written as null; any other Number is written with toString.
        if (value instanceof Float) {
            if (((Float) value).isNaN()) {
                this.writeNull();

                return; // value is NaN
            }

            if (Float.NEGATIVE_INFINITY == (value.floatValue())) {
                this.writeNull();

                return;
            }

            if (Float.POSITIVE_INFINITY == (value.floatValue())) {
                this.writeNull();

                return;
            }
        }

        if (value instanceof Double) {
            if (((Double) value).isNaN()) {
                this.writeNull();

                return;
            }

            if (Double.NEGATIVE_INFINITY == (value.doubleValue())) {
                this.writeNull();

                return;
            }

            if (Double.POSITIVE_INFINITY == (value.doubleValue())) {
                this.writeNull();

                return;
            }
        }

        this.writeRawString(value.toString());
    }

    /**
     * <p>Write out the boolean value pass in.</p>
     */
    public void writeBoolean(Boolean value) throws IOException {
        if (null == value) {
            this.writeNull();

            return;
        }

        this.writeRawString(value.toString());
    }

    /**
     * <p>Pad the passed in value with leading zeros up to the given length.</p>
     */
    protected String rightAlignedZero(String s, int len) {
        // Pads on the left until len is reached, and a longer input comes back unchanged; for
        // example "e9" with len 4 becomes "00e9".
        if (len == s.length()) {
            return s;
        }

        StringBuffer sb = new StringBuffer(s);

        while (sb.length() < len) {
            sb.insert(0, '0');
        }

        return (sb.toString());
    }

    /**
     * <p>Encodes special characters into their JSON representations.</p>
     */
    public void writeString(String value) throws IOException {
        if (null == value) {
            this.writeNull();

            return;
        }

        String filteredValue = value;
        // Filters run only when the stringFilters setting is present, and the escaping below works
        // on the filtered text.
        if (null != GlobalContext.zget("/config/json/stringFilters", null)) {
            filteredValue = StringFilterRegistry.getInstance().encodeString(value);
        }

        this.writer.write('"');

        char[] chars = filteredValue.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];

            switch (c) {
                case '\0':
                    this.writer.write("\\0");

                    break;

                case '\b':
                    this.writer.write("\\b");

                    break;

                case '\t':
                    this.writer.write("\\t");

                    break;

                case '\n':
                    this.writer.write("\\n");

                    break;

                case '\f':
                    this.writer.write("\\f");

                    break;

                case '\r':
                    this.writer.write("\\r");

                    break;

                case '"':
                    this.writer.write("\\\"");

                    break;

                case '\\':
                    this.writer.write("\\\\");

                    break;

                default:
                    // Characters below space or above tilde, including all non-ASCII ones, become
                    // a backslash-u escape with four hex digits; for example é (0xE9) becomes
                    // backslash-u followed by 00e9. A character outside the Basic Multilingual
                    // Plane arrives as two surrogate chars and so gets two escapes.
                    if ((c < ' ') || (c > '~')) {
                        this.writer.write("\\u");
                        this.writer.write(this.rightAlignedZero(Integer.toHexString(c), 4));
                    } else {
                        this.writer.write((int) c);
                    }
            }
        }

        this.writer.write('"');
    }

    /**
     * <p>Verify whether or not this object contains complex elements or not.</p>
     */
    public static boolean isComplexElement(Object element) {
        // Complex here means any non-null value that is not a Number, String, Enum or Boolean;
        // writeObject uses this to decide whether a map value gets a path of its own.
        return ((element != null)
               && !element.getClass().isPrimitive()
               && !(element instanceof Number)
               && !(element instanceof String)
               && !(element instanceof Enum)
               && !(element instanceof Boolean));
    }

    /**
     * <p>Locate the correct converter or encoder to convert the Object into it's JSON data form.</p>
     */
    public void write(Object object, Map<Object, String> refMap, String jref)
               throws IllegalArgumentException, IntrospectionException,
                      IllegalAccessException, InvocationTargetException, IOException {
        if (null == object) {
            this.writeNull();

            return;
        }

        // The lookup uses object identity, so only the very same object matches.
        String matchedRef = refMap.get(object);

        // Only an ancestor on the current path counts as a cycle. At $jref:this.a, the root
        // $jref:this matches and is written as the string $jref:this. The same object reached
        // through a sibling, such as $jref:this.b after $jref:this.a, fails the prefix test and is
        // encoded again in full.
        if (matchedRef != null) {
            if (JsonEncoder._logger.isLoggable(Level.FINE)) {
                LogHelper.log(JsonEncoder._logger, Level.FINE, JsonEncoder.CLASS_NAME, "write",
                        "Circular reference detected at {0}", new Object[] { jref });
            }

            if (jref.startsWith(matchedRef + ".") || jref.startsWith(matchedRef + "[")) {
                writeString(matchedRef);
                return;
            }
        }

        Encoder customEncoder = null;

        // A converter is looked up for every non-null value before any built-in branch, so a
        // registered converter takes over even strings and numbers; a new converter instance is
        // created for each value.
        if (null != (customEncoder = ConverterFactory.getConverter(object))) {
            if (JsonEncoder._logger.isLoggable(Level.FINE)) {
                LogHelper.log(JsonEncoder._logger, Level.FINE, JsonEncoder.CLASS_NAME, "toJson_r",
                        "Custom converter applied for {0}", new Object[] { object });
            }

            customEncoder.write(object, refMap, jref, this);
        } else if (object.getClass().isPrimitive() || (object instanceof Character)) {
            this.writeString(object.toString());
        } else if (object instanceof Number) {
            this.writeNumber((Number) object);
        } else if (object instanceof String) {
            this.writeString((String) object);
        } else if (object instanceof Enum) {
            this.writeString(((Enum) object).toString());
        } else if (object instanceof Boolean) {
            this.writeBoolean((Boolean) object);
        } else if (object instanceof Map) {
            writeObject((Map) object, refMap, jref);
        } else if (object instanceof Collection) {
            writeArray((Collection) object, refMap, jref);
        } else if (object.getClass().isArray()) {
            // Arrays are first copied to Object[] so that primitive arrays can share the Object[]
            // writer.
            writeArray(toObjectArray(object), refMap, jref);
        } else if (object instanceof Iterator) {
            // The iterator is consumed while it is written, so it is exhausted afterwards.
            writeArray((Iterator) object, refMap, jref);
        } else {
            writeBeanObject(object, refMap, jref);
        }
    }

    private static Object[] toObjectArray(Object array) {
        // Object arrays are returned as they are; primitive arrays are boxed one element at a time
        // through Array.get, so int[]{1,2} becomes Integer 1 and Integer 2.
        if (array instanceof Object[]) {
            return (Object[]) array;
        }

        int len = Array.getLength(array);
        Object[] result = new Object[len];

        for (int i = 0; i < len; i++) {
            result[i] = Array.get(array, i);
        }

        return result;
    }

    /**
     * <p>Encode a Map Object.</p>
     */
    protected void writeObject(Map<Object, Object> map, Map<Object, String> refMap, String jref)
                    throws IllegalArgumentException, IntrospectionException, IllegalAccessException,
                           InvocationTargetException, IOException {
        if (null == map) {
            this.writeNull();

            return;
        }

        // Registering the map before its children lets a nested reference back to it be detected.
        refMap.put(map, jref);

        this.writeRawString("{");
        this.indentPush();

        Iterator<Object> iter = map.keySet().iterator();

        while (iter.hasNext()) {
            Object key = iter.next();

            // Only Integer and String keys are accepted; any other key throws IOException after
            // the opening brace and the earlier entries have already been written.
            if (!((key instanceof Integer) || (key instanceof String))) {
                throw new IOException(
                        "attempting to serialize object with an invalid property name: '" + key
                        + "'");
            }

            Object value = map.get(key);

            this.newLine();
            this.indent();
            this.writeString(key.toString());
            this.writeRawString(":");
            this.space();

            // Complex values get the key added to their path, while simple values are written with
            // a null path because they never need one.
            if (isComplexElement(value)) {
                this.write(value, refMap, jref + "." + key.toString());
            } else {
                this.write(value, refMap, null);
            }

            // A comma is written only when more entries follow, so there is no trailing comma.
            if (iter.hasNext()) {
                this.writeRawString(",");
            }
        }

        this.indentPop();
        this.newLine();
        this.indent();

        this.writeRawString("}");
    }

    /**
     * <p>Encode a Collection Object.</p>
     */
    protected void writeArray(Collection collection, Map<Object, String> refMap, String jref)
              throws IllegalArgumentException, IntrospectionException,
                     IllegalAccessException, InvocationTargetException, IOException {
        if (null == collection) {
            this.writeNull();

            return;
        }

        refMap.put(collection, jref);

        this.writeRawString("[");
        this.indentPush();

        int index = 0;
        Iterator<Object> iter = collection.iterator();

        while (iter.hasNext()) {
            Object element = iter.next();

            this.newLine();
            this.indent();
            // index++ runs inside the path expression, so elements get the paths [0], [1] and so
            // on in iteration order.
            this.write(element, refMap, jref + "[" + index++ + "]");

            if (iter.hasNext()) {
                this.writeRawString(",");
            }
        }

        this.indentPop();
        this.newLine();
        this.indent();

        this.writeRawString("]");
    }

    /**
     * <p>Encode an Array Object (Object[]).</p>
     */
    protected void writeArray(Object[] objArray, Map<Object, String> refMap, String jref)
              throws IllegalArgumentException, IntrospectionException,
                     IllegalAccessException, InvocationTargetException, IOException {
        if (null == objArray) {
            this.writeNull();

            return;
        }

        refMap.put(objArray, jref);

        this.writeRawString("[");
        this.indentPush();

        int index = 0;
        for (Object ix : objArray) {
            this.newLine();
            this.indent();
            this.write(ix, refMap, jref + "[" + index++ + "]");

            // index has already been incremented in the path expression, so after element i it
            // equals i+1; in a length-3 array, commas follow only the first and second elements.
            if (index < objArray.length) {
                this.writeRawString(",");
            }
        }

        this.indentPop();
        this.newLine();
        this.indent();

        this.writeRawString("]");
    }

    /**
     * <p>Encode an Iterator Object.</p>
     */
    protected void writeArray(Iterator iterator, Map<Object, String> refMap, String jref)
              throws IllegalArgumentException, IntrospectionException,
                     IllegalAccessException, InvocationTargetException, IOException {
        if (null == iterator) {
            this.writeNull();

            return;
        }

        refMap.put(iterator, jref);

        this.writeRawString("[");
        this.indentPush();

        int index = 0;
        while (iterator.hasNext()) {
            Object ix = iterator.next();

            this.newLine();
            this.indent();
            this.write(ix, refMap, jref + "[" + index++ + "]");

            if (iterator.hasNext()) {
                this.writeRawString(",");
            }
        }

        this.indentPop();
        this.newLine();
        this.indent();

        this.writeRawString("]");
    }

    /**
     * <p>Encode a bean object.</p>
     */
    protected void writeBeanObject(Object bean, Map<Object, String> refMap, String jref)
                    throws IllegalArgumentException, IntrospectionException, IllegalAccessException,
                           InvocationTargetException, IOException {
        if (JsonEncoder._logger.isLoggable(Level.FINE)) {
            LogHelper.log(JsonEncoder._logger, Level.FINE, JsonEncoder.CLASS_NAME, "writeBeanObject",
                    "Start converting bean for {0}", new Object[] { jref });
        }

        // Registering before the properties are read lets a getter that returns this bean be
        // detected as a cycle.
        refMap.put(bean, jref);
        this.writeRawString("{");
        this.indentPush();

        // Stopping introspection at Object leaves out the getClass property.
        BeanInfo bi = Introspector.getBeanInfo(bean.getClass(), Object.class);

        Map<String, Field> publicFields = new HashMap<String, Field>();
        // getFields returns public fields, inherited ones included; final ones are dropped, and
        // the rest are written after the properties.
        for (Field field : bean.getClass().getFields()) {
            int mod = field.getModifiers();
            if (Modifier.isPublic(mod) && !Modifier.isFinal(mod)) {
                publicFields.put(field.getName(), field);
            }
        }

        boolean addSeparator = false;

        for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
            Method getter = pd.getReadMethod();

            // Properties without a public getter are skipped, so write-only properties never
            // appear in the output.
            if ((getter != null) && Modifier.isPublic(getter.getModifiers())) {
                Object value = getter.invoke(bean, (Object[]) null);

                // A flag is used here instead of a hasNext test, because skipped properties mean
                // the next written entry cannot be known in advance.
                if (addSeparator) {
                    this.writeRawString(",");
                }

                this.newLine();
                this.indent();
                this.writeString(pd.getName());
                this.writeRawString(":");
                this.space();

                this.write(value, refMap, jref + "." + pd.getName());

                addSeparator = true;

                // A field with the same name as a written property is dropped, so the name appears
                // once, with the getter's value.
                publicFields.remove(pd.getName());
            }
        }

        // The remaining fields come out in HashMap iteration order, which is not defined.
        Iterator iter = publicFields.keySet().iterator();

        while (iter.hasNext()) {
            String fieldName = (String) iter.next();
            Field field = publicFields.get(fieldName);

            if (addSeparator) {
                this.writeRawString(",");
            }

            this.newLine();
            this.indent();
            this.writeString(fieldName);
            this.writeRawString(":");
            this.space();

            this.write(field.get(bean), refMap, jref + "." + fieldName);

            addSeparator = true;
        }

        this.indentPop();
        this.newLine();
        this.indent();

        this.writeRawString("}");
    }

    /**
     * Layout hook that does nothing here, which keeps the output compact with no whitespace
     * between tokens.
     */
    public void space() throws IOException {
    }

    public void newLine() throws IOException {
    }

    public void indent() throws IOException {
    }

    public void indentPush() {
    }

    public void indentPop() {
    }

    /**
     * Returns a new list of the map's keys in the map's iteration order.
     */
    public List getPropertyNames(Map map) {
        return new ArrayList(map.keySet());
    }
}
