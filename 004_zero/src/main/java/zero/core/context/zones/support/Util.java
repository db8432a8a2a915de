/*
 * Resolves where a zone's persistent store lives on disk, using global configuration.
 * getZonestoreRoot reads the given key, falls back to /config/zoneRoot, and resolves a relative
 * result against /config/root. getZoneDir builds a per-zone key and directory name from the zone
 * name, asks getZonestoreRoot for the root, creates the directory, and logs whether it exists
 * afterwards.
 */
package zero.core.context.zones.support;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Util
{
    
    private static final Logger _logger = Logger.getLogger(
                                              Util.class.getCanonicalName(),
                                              "zero.kernel.messages"
                                          );
    
    public static final String DefaultZoneRootKey = "/config/zoneRoot";

    /**
     * Returns the root directory string. When both the given key and /config/zoneRoot are unset,
     * it throws a RuntimeException instead of returning null.
     */
    public static String getZonestoreRoot(String key)
    {
        String home = (String)GlobalContext.zget(key);
        if(home == null)
        {
            home = (String)GlobalContext.zget(DefaultZoneRootKey);
        }
        if(home != null)
        {
            // See if the returned string is an absolute path.
            File homeFile = new File(home);
            // A path is taken as absolute when the platform reports it as absolute.
            // For example "zones" becomes the value of /config/root plus "/zones".
            if(!homeFile.isAbsolute())
            {
                home = GlobalContext.zget("/config/root")+"/"+home;
            }

        }
        else
        {
            throw new RuntimeException(key+" and "+DefaultZoneRootKey+
                " are both undefined");
        }
        return home;
    }
    
    public static File getZoneDir(String name, String classname)
    {    
        File _zoneStore = null;
        if(_zoneStore == null)
        {
            // The name is concatenated without separators, so it must carry its own slashes: for
            // /app/ the key is /config/app/zonePersistRoot and the directory is the root plus
            // /app/zoneStore.
            String zoneStoreKey = "/config"+name+"zonePersistRoot";
            String home = getZonestoreRoot(zoneStoreKey);            
            home = home+name+"zoneStore";
            
            _zoneStore = new File(home);
            // The exists check below, not the mkdirs result, decides between the FINE log and the
            // warning; the File is returned in both cases.
            _zoneStore.mkdirs();
            if(_zoneStore.exists())
            {
                if(_logger.isLoggable(Level.FINE))
                    LogHelper.log(_logger, Level.FINE, classname, "getZoneStore", 
                    "ZoneStore  "+name+"::"+_zoneStore.getAbsolutePath());
            }
            else
            {
                if(_logger.isLoggable(Level.WARNING))
                    LogHelper.log(_logger, Level.WARNING, classname, "getZoneStore", 
                    "UNABLE_TO_ACCESS_ZONESTORE", 
                    new Object[] {_zoneStore.getAbsolutePath(), name});
            }
        }
        
        return _zoneStore;
    }
}
