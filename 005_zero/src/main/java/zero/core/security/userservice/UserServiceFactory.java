/*
 * Builds UserService implementations by reflection from a map of override options combined with
 * the Global Context. getRegistryType chooses the registry type. getUserService then takes the
 * implementation class name from the overrides or from a Global Context key ending in that type,
 * and instantiates it. It prefers a constructor taking the override map and falls back to a
 * no-argument one. Any failure is logged and rethrown as RuntimeException.
 */
package zero.core.security.userservice;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class UserServiceFactory {

    protected static final String CLASS_NAME = UserServiceFactory.class.getCanonicalName(); 

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.userservice.resource.messages");

    /**
     * To get an instance of the UserService use this call and read from the Global Context
     * 
     * @return the user service as specified in the Global Context
     * 
     */
    public static UserService getUserService() {
        // With no overrides, both the registry type and the implementation class come from the
        // Global Context.
        Map<String, String> myEmptyMap = Collections.emptyMap();
        return getUserService(myEmptyMap);
    }
    
    /**
     * Creates the user service described by the given options and the Global Context.
     */
    public static UserService getUserService(Map<String, String> overrides) {
        
        if(logger.isLoggable(Level.FINER)){
            logger.entering(CLASS_NAME, "getUserService");
        }
        
        String registryType = getRegistryType(overrides);
        String registryImpl;
        if(overrides.containsKey("/config/security/userservice/registryImpl")){
            registryImpl = overrides.get("/config/security/userservice/registryImpl");
        } else {
            // E.g. type "file" reads "/config/security/userservice/registryImpl/file"; a null type
            // gives a key ending in "/null".
            registryImpl = (String) GlobalContext.zget("/config/security/userservice/registryImpl/" + registryType);
        }
        UserService userService = null;
        try {
            // A null or unknown class name throws here and goes to the outer catch.
            Class clazz = Class.forName(registryImpl);
            Constructor constructor;
            try{
                // The implementation receives the override map itself, e.g. to read the user-file
                // path. Only a missing Map constructor leads to the no-argument fallback; an
                // exception thrown inside that constructor goes to the outer catch.
                constructor = clazz.getConstructor(Map.class);
                userService = (UserService) constructor.newInstance(overrides);
            } catch(NoSuchMethodException e){
                //try the constructor with no args if a Map<String,String> constructor is not
                //available
                userService =(UserService) clazz.newInstance();
            }
        } catch(Exception e){
            // Class-loading, construction and cast failures all end here, so the method either
            // returns a new instance or throws.
            logger.logp(Level.SEVERE, CLASS_NAME, "getUserService",
                        "failed to create user service impl", e);
            throw new RuntimeException("Unable to create user service of type ->" + registryType +
                " impl ->" + registryImpl, e);
        } finally {
            if(logger.isLoggable(Level.FINER)){
                logger.exiting(CLASS_NAME, "getUserService", userService);
            }
        }
        
        return userService;
    }
    
    protected static String getRegistryType(Map<String, String> overrides){

        if(logger.isLoggable(Level.FINER)){
            logger.entering(CLASS_NAME, "getRegistryType", overrides);
        }
                
        String registryType = null;
        // The override is read first, but a Global Context value replaces it below whenever a
        // context exists and holds the key. The result is null when neither source sets a type.
        if(overrides.containsKey("/config/security/userservice/registryType")){
            registryType = overrides.get("/config/security/userservice/registryType"); 
        }
        if(GlobalContext.getContext() != null && GlobalContext.zcontains("/config/security/userservice/registryType")){
            registryType = (String) GlobalContext.zget("/config/security/userservice/registryType");
        }
        
        if(logger.isLoggable(Level.FINEST)){
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, "getRegistryType", "The registry type \"{0}\" is set.", new String[] { registryType });
        }
        
        if(logger.isLoggable(Level.FINER)){
            logger.exiting(CLASS_NAME, "getRegistryType", registryType);
        }
        
        return registryType;
    }

}
