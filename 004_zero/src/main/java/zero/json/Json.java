package zero.json;

import antlr.TokenStreamSelector;
import antlr.collections.AST;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.json.antlr.JsonLexer;
import zero.json.antlr.JsonParser;
import zero.json.antlr.JsonTreeWalker;
import zero.json.internal.JsonEncoder;
import zero.json.internal.JsonEncoderVerbose;
import zero.json.internal.JsonToObject;
import zero.json.internal.OrderedJsonParserCallback;
import zero.json.internal.StandardJsonParserCallback;
import zero.json.internal.StringFilterRegistry;

/**
 * Encoding and decoding of JSON objects.
 * 
 *
 */
public class Json 
{
    private static final String CLASS_NAME = Json.class.getCanonicalName();
    private static final Logger logger   = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    /**
     * Parse a json string, and return it as a java object.
     *
     * @param json
     */
    public static Object decode(String json)
    throws IOException
    {
        return decode(json, false);
    }

    /**
     * Parse a json stream, and return it as a java object.
     *
     * @param inputStream
     */
    public static Object decode(InputStream inputStream)
    throws IOException
    {
        return decode(inputStream, false);
    }

    /**
     * Parse a json reader, and return it as a java object.
     *
     * @param reader
     */
    public static Object decode(Reader reader)
    throws IOException
    {
        return decode(reader, false);
    }

    /**
     * Parse a url to a json string, and return it as a java object.
     *
     * @param url
     */
    public static Object decode(URL url)
    throws IOException, MalformedURLException
    {
        return decode(url, false);
    }

    /**
     * Parse a json string, and return it as a java object.
     * 
     * @param json
     * @param ordered  Whether or not to try to preserve ordering of the object literal.
     */
    public static Object decode(String json, boolean ordered)
    throws IOException
    {
        return decode(new StringReader(json), ordered);
    }

    /**
     * Parse a json string, and return it as a java object.
     *
     * @param json
     * @param cb
     */
    public static Object decode(String json, JsonParserCallback cb)
    throws IOException
    {
        return decode(new StringReader(json), cb);
    }

    /**
     * Parse a inputstream to a json string, and return it as a java object.
     *
     * @param inputStream
     * @param ordered  Whether or not to try to preserve ordering of the object literal.
     */
    public static Object decode(InputStream inputStream, boolean ordered)
    throws IOException
    {
        Reader reader = getReader(inputStream);
        return decode(reader, ordered);
    }

    /**
     * Parse a json stream, and return it as a java object.
     *
     * @param inputStream
     * @param cb
     */
    public static Object decode(InputStream inputStream, JsonParserCallback cb)
    throws IOException
    {
        Reader reader = getReader(inputStream);
        return decode(reader, cb);
    }

    /**
     * Input is read as UTF-8. Every Java platform supports UTF-8, so the default-charset fallback
     * is not reached in practice.
     */
    private static Reader getReader(InputStream inputStream)
    {
        Reader reader = null;
        try
        {
            reader = new InputStreamReader(inputStream, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            reader = new InputStreamReader(inputStream);
        }
        return reader;
    }

    /**
     * Parse a json reader, and return it as a java object.
     *
     * @param reader
     * @param ordered  Whether or not to try to preserve ordering of the object literal.
     */
    public static Object decode(Reader reader, boolean ordered)
    throws IOException
    {
        JsonParserCallback cb = null;
        // The callback decides which container types the walker builds. The ordered one keeps
        // object keys in source order.
        if (ordered)
        {
            cb = new OrderedJsonParserCallback();
        }
        else
        {
            cb = new StandardJsonParserCallback();
        }
        return decode(reader, cb);
    }

    /**
     * Parse a json string, and return it as a java object.
     * Using this method it is possible to get both ordering and to work directly
     * on reflection objects.
     *
     * @param reader
     * @param cb
     */
    public static Object decode(Reader reader, JsonParserCallback cb)
    throws IOException
    {
        try
        {
            JsonLexer lexer = new JsonLexer(reader);
            TokenStreamSelector selector = new TokenStreamSelector();
            // The parser reads tokens through the selector, which holds the single JSON lexer.
            selector.push(lexer);
            JsonParser parser = new JsonParser(selector);
            // This parses exactly one JSON value, and the walker then turns its syntax tree into
            // objects through cb.
            parser.value();
            AST ast = parser.getAST();
            JsonTreeWalker walker = new JsonTreeWalker(cb);

            // register string filters
            if (null != GlobalContext.zget("/config/json/stringFilters", null))
            {
                walker.setStringFilterRegistry(StringFilterRegistry.getInstance());
            }

            return walker.parse(ast);
        }
        catch (Exception ex)
        {
            throw new JsonParserException(ex);
        }
    }

    /**
     * Parse a url as a json string, and return it as a java object.
     *
     * @param url
     * @param ordered  Whether or not to try to preserve ordering of the object literal.
     */
    public static Object decode(URL url, boolean ordered)
    throws IOException, MalformedURLException
    {
        // The response body is decoded as UTF-8 through getReader, whatever charset the connection
        // reports.
        InputStream is = url.openConnection().getInputStream();
        try
        {
            return decode(is, ordered);
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Parse a json string, and return it as a java object.
     * Using this method it is possible to get both ordering and to work directly
     * on reflection objects.
     *
     * @param url
     * @param cb
     */
    public static Object decode(URL url, JsonParserCallback cb)
    throws IOException, MalformedURLException
    {
        InputStream is = url.openConnection().getInputStream();
        try
        {
            return decode(is, cb);
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Converts a javascript object type into a typed object.
     * @param jsonObj
     * @param type
     */
    public static <T> T toObject(Object jsonObj, Class<T> type)
    {
        return JsonToObject.toObject(jsonObj, type);
    }

    /**
     * Encode the object in Json.  The /config/json/prettyPrint will determine whether or not
     * compressed formatting is used.
     * @param objToEncode
     */
    public static String encode(Object objToEncode)
    throws IOException, IllegalArgumentException, IllegalAccessException, IntrospectionException, InvocationTargetException
    {
        StringWriter writer = new StringWriter();
        // prettyPrint defaults to false when unset. If it is set, it must be a Boolean or the cast
        // throws ClassCastException.
        encode(objToEncode, writer, ((Boolean)GlobalContext.zget("/config/json/prettyPrint", Boolean.valueOf(false))).booleanValue());
        return writer.toString();
    }

    /**
     * Encode the object in Json.
     * @param objToEncode
     * @param formatted - whether or not the encoding is "pretty printed".
     */
    public static String encode(Object objToEncode, boolean formatted)
    throws IOException, IllegalArgumentException, IllegalAccessException, IntrospectionException, InvocationTargetException
    {
        StringWriter writer = new StringWriter();
        encode(objToEncode, writer, formatted);
        return writer.toString();
    }

    /**
     * Encode the object in Json to an output stream.
     * @param objToEncode
     * @param os
     */
    public static void encode(Object objToEncode, OutputStream os)
    throws IOException, IllegalArgumentException, IllegalAccessException, IntrospectionException, InvocationTargetException
    {
        encode(objToEncode, os, ((Boolean)GlobalContext.zget("/config/json/prettyPrint", Boolean.valueOf(false))).booleanValue());
    }

    /**
     * Encode the object in Json to an output stream.
     * @param objToEncode
     * @param os
     * @param formatted - true to pretty print.
     */
    public static void encode(Object objToEncode, OutputStream os, boolean formatted)
    throws IOException, IllegalArgumentException, IllegalAccessException, IntrospectionException, InvocationTargetException
    {
        // The wrapping writer uses UTF-8, matching stream decoding. It is flushed below but never
        // closed, so os stays open for the caller.
        encode(objToEncode, new OutputStreamWriter(os, "UTF-8"), formatted);
    }

    /**
     * Encode the object in Json.
     * @param objToEncode
     * @param writer
     */
    public static void encode(Object objToEncode, Writer writer)
    throws IOException, IllegalArgumentException, IllegalAccessException, IntrospectionException, InvocationTargetException
    {
        encode(objToEncode, writer, ((Boolean)GlobalContext.zget("/config/json/prettyPrint", Boolean.valueOf(false))).booleanValue());
    }

    /**
     * Encode the object in Json.
     * @param objToEncode
     * @param writer
     * @param formatted - whether or not the encoding is "pretty printed".
     */
    public static void encode(Object objToEncode, Writer writer, boolean formatted)
    throws IOException, IllegalAccessException, IllegalArgumentException, IntrospectionException, InvocationTargetException
    {
        JsonEncoder encoder;
        // formatted selects JsonEncoderVerbose, and otherwise the compact JsonEncoder is used.
        if (!formatted)
        {
            encoder = new JsonEncoder(writer);
        }
        else
        {
            encoder = new JsonEncoderVerbose(writer);
        }

        encoder.encode(objToEncode);
        // The flush pushes buffered text into the underlying writer or stream. The writer itself
        // stays open and belongs to the caller.
        writer.flush();
    }
}
