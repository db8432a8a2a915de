/*
 * Turns a JSON model description into a Type. The String, Reader, InputStream and File overloads
 * decode the JSON into a map and pass it on; the two-argument map overload loads defaults from the
 * application's __defaults__.json; the three-argument overload does the work. For each entry under
 * "fields" it picks a Field class name from the configured type tables, loads that class through
 * the Groovy class loader and calls its Map constructor with the field's settings. Calculated
 * field maps are merged over the defaults, db_table and collections get fallbacks, and the Type is
 * finalized before it is returned.
 */
package zero.resource.utils;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.GroovySupport;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.json.Json;
import zero.resource.Type;
import zero.resource.exceptions.DataFormatException;
import zero.resource.exceptions.DataParseException;
import zero.resource.exceptions.FieldCreationException;
import zero.resource.fields.Field;

public class JsonToType {

    /**
     * Source class name for the entering and exiting records and for every LogHelper call.
     */
    private static final String CLASS_NAME = JsonToType.class.getName();
    /**
     * Logger bound to the zero.resource.messages resource bundle; each log call is guarded by
     * isLoggable, so the argument arrays are only built when that level is on.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
    
    /**
     * The defaults map must hold "calculated_fields" and "calculated_type_fields" maps, because
     * extractAndMixIn copies each with the LinkedHashMap copy constructor, which throws
     * NullPointerException on null.
     */
    public static Type buildType(String typeName, Map<String, Object> model, Map<String, Map<String, String>> defaults) {
        final String METHOD_NAME = "buildType";
        if(logger.isLoggable(Level.FINER)) { logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{typeName, model, defaults}); }
        // Field classes are resolved through this loader in Class.forName below, not through the
        // loader of this class.
        GroovyClassLoader loader = GroovySupport.getClassLoader();
        if(logger.isLoggable(Level.FINE)) { LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "USING_CLASSLOADER", loader); }
        
        Map<String, String> default_calculated_fields = defaults.get("calculated_fields");
        Map<String, String> default_calculated_type_fields = defaults.get("calculated_type_fields");
        if(logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "DEFAULT_CALCULATED_FIELDS", default_calculated_fields);
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "DEFAULT_CALCULATED_TYPE_FIELDS", default_calculated_type_fields);
        }
        
        // Two lookup tables from global configuration: short type name to Field class name, and
        // string format to Field class name.
        Map<String, String> field_types = (Map<String, String>) GlobalContext.zget("/config/resource/field/types");
        Map<String, String> string_field_types = (Map<String, String>) GlobalContext.zget("/config/resource/field/types/string");
        
        String type_name = typeName;
        // A model without "fields" is treated as having none, so a Type is still built, with an
        // empty field map.
        Map<String, Map<String, Object>> raw_fields = (Map<String, Map<String, Object>>) model.get("fields");
        raw_fields = raw_fields != null ? raw_fields : new LinkedHashMap<String, Map<String, Object>>(0);
        Map<String, Field> fields = new LinkedHashMap<String, Field>(raw_fields.size());
        if(logger.isLoggable(Level.FINEST)) { LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "TYPE_AND_FIELDS", new Object[]{type_name, raw_fields}); }
        for(Map.Entry<String, Map<String, Object>> entry : raw_fields.entrySet()) {
            String field_name = entry.getKey();
            Map<String, Object> value = entry.getValue();
            
            String field_type;
            // A "string" field with a format is looked up in the format table, and every other
            // field in the general table. For example, {"type":"string","format":"email"} looks up
            // "email" in string_field_types, {"type":"string"} looks up "string" in field_types,
            // and {"type":"integer"} looks up "integer" in field_types.
            String short_type_name = (String) value.get("type");
            if(Truth.check(short_type_name) && "string".equals(short_type_name)) {
                String format = (String) value.get("format");
                if(Truth.check(format)) {
                    field_type = string_field_types.get(format);
                } else {
                    field_type = field_types.get(short_type_name);
                }
            } else {
                field_type = field_types.get(short_type_name);
            }
            
            // A lookup that finds no class name stops the whole build here, and the message lists
            // the configured short type names.
            if(!Truth.check(field_type)) {
                throw new FieldCreationException(Messages.___2("TYPE_AND_FIELDS_ERROR", type_name, field_name, value.get("type"), field_types.keySet()));
            }
            // The field's settings minus "type" become the constructor argument, with the entry
            // key added as "name", overwriting any "name" setting. For example, "age":
            // {"type":"integer","min":0} yields {"min":0, "name":"age"}.
            List<String> value_keys = new ArrayList<String>(value.keySet());
            value_keys.remove("type");
            Map<String, Object> kwargs = DefaultGroovyMethods.subMap(value, value_keys);
            kwargs.put("name", field_name);
            
            try {
                @SuppressWarnings("unchecked")
                Class<Field> field_type_class = (Class<Field>) Class.forName(field_type, true, loader);
                // Each Field class needs a public constructor taking a single Map; without one,
                // NoSuchMethodException becomes a DataFormatException below.
                Constructor<Field> constructor = field_type_class.getConstructor(Map.class);
                fields.put(field_name, constructor.newInstance(kwargs));
            } catch(ClassNotFoundException e) {
                throw new DataFormatException(Messages.___2("FIELD_CLASS_MISSING", field_type), e);
            } catch (SecurityException e) {
                throw new DataFormatException(Messages.___2("FIELD_CREATION_ERROR", field_name, type_name), e);
            } catch (NoSuchMethodException e) {
                throw new DataFormatException(Messages.___2("FIELD_CREATION_ERROR", field_name, type_name), e);
            } catch (IllegalArgumentException e) {
                throw new DataFormatException(Messages.___2("FIELD_CREATION_ERROR", field_name, type_name), e);
            } catch (InstantiationException e) {
                throw new DataFormatException(Messages.___2("FIELD_CREATION_ERROR", field_name, type_name), e);
            } catch (IllegalAccessException e) {
                throw new DataFormatException(Messages.___2("FIELD_CREATION_ERROR", field_name, type_name), e);
            } catch (InvocationTargetException e) {
                throw new DataFormatException(Messages.___2("FIELD_CREATION_ERROR", field_name, type_name), e);
            }
            if(logger.isLoggable(Level.FINE)) { LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_FIELD_INITIALIZED", new Object[]{type_name, raw_fields.get(field_name)}); }
        }
        
        // Model entries override default entries with the same key, and default keys keep their
        // place first. For example, defaults {a:"x", b:"y"} with model {b:"z", c:"w"} give {a:"x",
        // b:"z", c:"w"}.
        Map<String, String> calculated_fields = extractAndMixIn("calculated_fields", model, default_calculated_fields);
        if(logger.isLoggable(Level.FINE)) { LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_AND_CALC_FIELDS", new Object[]{type_name, calculated_fields}); }
        Map<String, String> calculated_type_fields = extractAndMixIn("calculated_type_fields", model, default_calculated_type_fields);
        if(logger.isLoggable(Level.FINE)) { LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_AND_CALC_TYPE_FIELDS", new Object[]{type_name, calculated_type_fields}); }
        // The table name falls back to the type name when the model gives none.
        String db_table = (String) model.get("db_table");
        if(!Truth.check(db_table)) {
            db_table = type_name;
        }
        if(logger.isLoggable(Level.FINE)) { LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_AND_DB_TABLE", new Object[]{type_name, db_table}); }
        Map<String, Map<String, ?>> collections = (Map<String, Map<String, ?>>) model.get("collections");
        if(!Truth.check(collections)) {
            collections = new LinkedHashMap<String, Map<String, ?>>(0);
        }
        if(logger.isLoggable(Level.FINE)) { LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_AND_COLLECTIONS", new Object[]{type_name, collections}); }
        
        // The Type is filled through the maps its getters return, so those getters must hand back
        // the live mutable maps.
        Type type = new Type();
        type.setTypeName(type_name);
        type.getFields().putAll(fields);
        type.getCalculatedFields().putAll(calculated_fields);
        type.getCalculatedTypeFields().putAll(calculated_type_fields);
        type.getCollections().putAll(collections);
        type.setDbTable(db_table);

        if(logger.isLoggable(Level.FINE)) { LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_INITIALIZED", new Object[]{type_name, type}); }
        
        // Called only after the fields, calculated maps, collections and table name are all set on
        // the Type.
        type.finalizeType();

        if(logger.isLoggable(Level.FINE)) { LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_FINALIZED", type_name); }

        Type returned_type = type;
        if(logger.isLoggable(Level.FINER)) { logger.exiting(CLASS_NAME, METHOD_NAME, type); }
        return returned_type;
    }
    
    /**
     * Reads the defaults file on every call; nothing here caches it.
     */
    public static Type buildType(String typeName, Map<String, Object> model) {
        final String METHOD_NAME = "buildType";
        if(logger.isLoggable(Level.FINER)) { logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{typeName, model}); }
        Type type = buildType(typeName, model, getDefaults());
        Type returned_type = type;
        if(logger.isLoggable(Level.FINER)) { logger.exiting(CLASS_NAME, METHOD_NAME, type); }
        return returned_type;
    }
    
    /**
     * Only an IOException from decoding becomes a DataFormatException, and its message carries the
     * raw JSON text; exceptions from building the Type pass through unchanged. When a call fails,
     * the exit log records a null type.
     */
    public static Type buildType(String typeName, String json) {
        final String METHOD_NAME = "buildType";
        if(logger.isLoggable(Level.FINER)) { logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{typeName, json}); }
        Type type = null;
        try {
            Map<String, Object> model = (Map<String, Object>) Json.decode(json, true);
            type = buildType(typeName, model);
        } catch(IOException e) {
            throw new DataFormatException(Messages.___2("PARSE_FROM_STRING", typeName, json, e.getLocalizedMessage()), e);
        } finally {
            if(logger.isLoggable(Level.FINER)) { logger.exiting(CLASS_NAME, METHOD_NAME, type); }
        }
        return type;
    }

    /**
     * The reader is neither closed nor reset here, so the caller keeps ownership of it.
     */
    public static Type buildType(String typeName, Reader json) {
        final String METHOD_NAME = "buildType";
        if(logger.isLoggable(Level.FINER)) { logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{typeName, json}); }
        Type type = null;
        try {
            Map<String, Object> model = (Map<String, Object>) Json.decode(json, true);
            type = buildType(typeName, model);
        } catch(IOException e) {
            throw new DataFormatException(Messages.___2("PARSE_FROM_READER", typeName, json, e.getLocalizedMessage()), e);
        } finally {
            if(logger.isLoggable(Level.FINER)) { logger.exiting(CLASS_NAME, METHOD_NAME, type); }
        }
        return type;
    }
    
    /**
     * The stream is not closed here, so the caller keeps ownership of it.
     */
    public static Type buildType(String typeName, InputStream json) {
        final String METHOD_NAME = "buildType";
        if(logger.isLoggable(Level.FINER)) { logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{typeName, json}); }
        Type type = null;
        try {
            Map<String, Object> model = (Map<String, Object>) Json.decode(json, true);
            type = buildType(typeName, model);
        } catch(IOException e) {
            throw new DataFormatException(Messages.___2("PARSE_FROM_STREAM", typeName, json, e.getLocalizedMessage()), e);
        } finally {
            if(logger.isLoggable(Level.FINER)) { logger.exiting(CLASS_NAME, METHOD_NAME, type); }
        }
        return type;
    }
    
    public static Type buildType(String typeName, File json) {
        final String METHOD_NAME = "buildType";
        if(logger.isLoggable(Level.FINER)) { logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{typeName, json}); }
        Type type = null;
        try {
            Map<String, Object> model = (Map<String, Object>) Json.decode(new FileInputStream(json), true);
            type = buildType(typeName, model);
        } catch(FileNotFoundException e) {
            throw new DataParseException(Messages.___2("PARSE_FILE_MISSING", typeName, json.getAbsoluteFile()), e);
        } catch(IOException e) {
            throw new DataFormatException(Messages.___2("PARSE_FROM_FILE", typeName, json.getAbsoluteFile(), e.getLocalizedMessage()), e);
        } finally {
            if(logger.isLoggable(Level.FINER)) { logger.exiting(CLASS_NAME, METHOD_NAME, type); }
        }
        return type;
    }
    
    /**
     * Reads /app/models/__defaults__.json, located through VDirectory, whose top-level objects are
     * expected to include the two calculated-field maps buildType reads.
     */
    protected static Map<String, Map<String, String>> getDefaults() {
        final String METHOD_NAME = "getDefaults";
        if(logger.isLoggable(Level.FINER)) { logger.entering(CLASS_NAME, METHOD_NAME); }
        
        File defaults_file = VDirectory.getVFile("/app/models/__defaults__.json");
        Map<String, Map<String, String>> defaults_model= null;
        try {             
            defaults_model = (Map<String, Map<String, String>>) Json.decode(new FileInputStream(defaults_file), true);
        } catch(FileNotFoundException e) {
            throw new DataParseException(Messages.___2("MISSING_DEFAULTS_FILE", defaults_file.getAbsolutePath()), e);
        } catch(IOException e) {
            throw new DataFormatException(Messages.___2("MODEL_DECLARATION_FORMAT_ERROR", defaults_file.getAbsolutePath()), e);
        } finally {
            if(logger.isLoggable(Level.FINER)) { logger.exiting(CLASS_NAME, METHOD_NAME, defaults_model); }  
        }        
        return defaults_model;
    }

    /**
     * Returns a new map: a copy of defaults overlaid with the model's map under field_name,
     * leaving both inputs unmodified.
     */
    private static <T> Map<String, T> extractAndMixIn(String field_name, Map<String, ?> model, Map<String, T> defaults) {
        final String METHOD_NAME = "extractAndMixIn";
        if(logger.isLoggable(Level.FINER)) { logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{field_name, model, defaults}); }
        Map<String, T> result = new LinkedHashMap<String, T>(defaults);
        Map<String, T> extracted = (Map<String, T>) model.get(field_name);
        extracted = Truth.checkNotNull(extracted) ? extracted : new LinkedHashMap<String, T>(0);
        result.putAll(extracted);
        Map<String, T> result_map = result;
        if(logger.isLoggable(Level.FINER)) { logger.exiting(CLASS_NAME, METHOD_NAME, result); }
        return result_map;
    }
}
