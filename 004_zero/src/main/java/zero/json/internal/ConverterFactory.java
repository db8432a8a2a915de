/*
 * Maps an object or a class name to a custom JSON converter instance, using converter class names
 * read from the global configuration. getConverter first looks up the object's exact runtime class
 * name under the converters key. If that finds nothing, it checks the configured
 * derived-converters list, whose entries are base types tested with isInstance in list order. A
 * name that is found is loaded with Class.forName and built through its no-argument constructor,
 * so every call returns a fresh converter and nothing is cached. Load or instantiation failures
 * are logged at SEVERE and rethrown unchecked, while a null result means no converter applies.
 */
package zero.json.internal;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.converters.Converter;

/**
 * <p>Handles the work of locating and creating a Convert object based on the type of object passed in.</p>
 */
public class ConverterFactory {
    /**
     * Used both as the logger name and as the source class in every log call.
     */
    private static final String CLASS_NAME = ConverterFactory.class.getCanonicalName();

    private static final Logger _logger =
            Logger.getLogger(ConverterFactory.CLASS_NAME, "zero.kernel.messages");

    /**
     * Resolves a converter by class name only, with no derived-type fallback, so a subclass name
     * without its own entry yields null.
     */
    public static Converter getConverterFromName(String clazzname) {
        String converterClazzName = ConverterFactory.getConverterClazzName(clazzname);

        if (converterClazzName == null) {
            return null;
        } else {
            try {
                // The named class needs an accessible no-argument constructor, or one of the
                // caught exceptions follows; a class that does not implement Converter fails the
                // cast with an uncaught ClassCastException.
                return (Converter) (Class.forName(converterClazzName)).newInstance();
            } catch (java.lang.ClassNotFoundException e) {
                LogHelper.log(ConverterFactory._logger, Level.SEVERE, ConverterFactory.CLASS_NAME, "getConverter",
                        "Exception on custom converter " + converterClazzName, e);
                throw new RuntimeException("Exception on custom converter " + converterClazzName, e);
            } catch (java.lang.InstantiationException e) {
                LogHelper.log(ConverterFactory._logger, Level.SEVERE, ConverterFactory.CLASS_NAME, "getConverter",
                        "Exception on custom converter " + converterClazzName, e);
                throw new RuntimeException("Exception on custom converter " + converterClazzName, e);
            } catch (java.lang.IllegalAccessException e) {
                LogHelper.log(ConverterFactory._logger, Level.SEVERE, ConverterFactory.CLASS_NAME, "getConverter",
                        "Exception on custom converter " + converterClazzName, e);
                throw new RuntimeException("Exception on custom converter " + converterClazzName, e);
            }
        }
    }

    /**
     * <p>Get the specific converter Object for an encoding operation.</p>
     *
     * @param bean Object that needs to converted to it's JSON format.
     * @return Converter responsible for converting object into it's JSON format/
     */
    public static Converter getConverter(Object bean) {
        // An exact match on the runtime class name wins over any derived entry; bean must be
        // non-null because getClass is called on it.
        String converterClazzName = ConverterFactory.getExactConverter(bean);

        if (converterClazzName == null) {
            converterClazzName = ConverterFactory.getDerivedConverter(bean);
        }

        // Null tells the caller to use its built-in handling for this value.
        if (converterClazzName == null) {
            return null;
        } else {
            try {
                return (Converter) (Class.forName(converterClazzName)).newInstance();
            } catch (java.lang.ClassNotFoundException e) {
                LogHelper.log(ConverterFactory._logger, Level.SEVERE, ConverterFactory.CLASS_NAME, "getConverter",
                        "Exception on custom converter " + converterClazzName, e);
                throw new RuntimeException("Exception on custom converter " + converterClazzName, e);
            } catch (java.lang.InstantiationException e) {
                LogHelper.log(ConverterFactory._logger, Level.SEVERE, ConverterFactory.CLASS_NAME, "getConverter",
                        "Exception on custom converter " + converterClazzName, e);
                throw new RuntimeException("Exception on custom converter " + converterClazzName, e);
            } catch (java.lang.IllegalAccessException e) {
                LogHelper.log(ConverterFactory._logger, Level.SEVERE, ConverterFactory.CLASS_NAME, "getConverter",
                        "Exception on custom converter " + converterClazzName, e);
                throw new RuntimeException("Exception on custom converter " + converterClazzName, e);
            }
        }
    }

    private static String getExactConverter(Object bean) {
        // Uses getName, so nested classes are looked up in their binary form, such as Outer$Inner.
        return ConverterFactory.getConverterClazzName(bean.getClass().getName());
    }

    private static String getDerivedConverter(Object bean) {
        // The list holds base class or interface names; the unchecked cast relies on the
        // configured value being a list of strings, and an empty list is passed as the default.
        List<String> registeredDerivedConverters =
                (List<String>) GlobalContext.zget("/config/json/derivedConverters", Collections.EMPTY_LIST);

        // Order matters: the first entry the bean is an instance of decides the result. If that
        // entry has no converter registered, the method returns null without trying later entries.
        // For example, an ArrayList checked against java.util.List and then java.util.Collection
        // resolves through the List entry.
        for (String registeredDerivedConverter : registeredDerivedConverters) {
            try {
                if (Class.forName(registeredDerivedConverter).isInstance(bean)) {
                    return ConverterFactory.getConverterClazzName(registeredDerivedConverter);
                }
            } catch (ClassNotFoundException cnfe) {
                // A name that cannot be loaded is skipped with a warning, and the loop goes on to
                // the next entry.
                if (ConverterFactory._logger.isLoggable(Level.WARNING)) {
                    LogHelper.log(ConverterFactory._logger, Level.WARNING, ConverterFactory.CLASS_NAME,
                            "getDerivedConverter", "INVALID_CLASS",
                            registeredDerivedConverter, cnfe);
                }
            }
        }

        return null;
    }

    private static String getConverterClazzName(String clazzName) {
        // The key joins the converters path and the class name with '#', for example
        // /config/json/converters#java.util.Date.
        String converterClazzName =
                (String) GlobalContext.zget("/config/json/converters#" + clazzName);

        // Only successful lookups are logged, at FINE, to show which converter a class resolved
        // to.
        if ((converterClazzName != null) && (ConverterFactory._logger.isLoggable(Level.FINE))) {
            LogHelper.log(ConverterFactory._logger, Level.FINE, ConverterFactory.CLASS_NAME,
                    "getConverterClazzName",
                    "Custom converter {0} registered for class {1}",
                    new Object[]{converterClazzName, clazzName});
        }

        return converterClazzName;
    }
}
