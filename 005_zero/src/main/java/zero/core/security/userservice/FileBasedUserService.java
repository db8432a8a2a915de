/*
 * Keeps user names, salted password digests and group lists in one text file, and answers logins
 * and user admin calls from it. Every public method is synchronized and starts with read, which
 * returns a cached map until the file's modification time or length changes. Changes edit that
 * map, write it back whole, then clear the cache. Map values are the split line: name, algorithm,
 * salt, digest, groups. login and getUser turn an entry into a PrincipalImpl plus one GroupImpl
 * per group.
 */
package zero.core.security.userservice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zero.core.context.GlobalContext;
import zero.core.security.GroupImpl;
import zero.core.security.PrincipalImpl;

/**
 * The user registry kept in a file, config/zero.users of the application unless
 * /config/security/userservice/file/pathToUserfile names another. One line a user:
 * <code>name:algorithm:salt:hexdigest:group1,group2</code>; the digest is taken over salt and password.
 */
public class FileBasedUserService implements UserServiceSPI {
    private static final String PATH_KEY = "/config/security/userservice/file/pathToUserfile";
    private static final String ALGORITHM = "SHA-256";

    private final File file;
    private Map<String, String[]> users;
    /**
     * The file's lastModified and length when users was loaded; -1 before the first load.
     */
    private long loaded = -1;
    private long length = -1;

    public FileBasedUserService() {
        this(Collections.<String, String>emptyMap());
    }

    public FileBasedUserService(Map<String, String> overrides) {
        String path = overrides.get(PATH_KEY);
        // An entry in overrides wins. Otherwise the GlobalContext setting is used, then the config
        // user file under /config/root, or under Constants.DEF_VALUE_APPROOT when that is unset.
        if (path == null && GlobalContext.getContext() != null) {
            path = (String) GlobalContext.zget(PATH_KEY);
            if (path == null) {
                String root = (String) GlobalContext.zget("/config/root");
                path = new File(root == null ? Constants.DEF_VALUE_APPROOT : root,
                                Constants.DIRECTORY_NAME_CONFIG + File.separator + Constants.FILE_NAME_USERFILE).getPath();
            }
        }
        if (path == null) {
            path = Constants.DIRECTORY_NAME_CONFIG + File.separator + Constants.FILE_NAME_USERFILE;
        }
        file = new File(path);
    }

    public synchronized Set<Principal> login(String username, String passwd) throws UserServiceException {
        String[] entry = read().get(username);
        // MessageDigest.isEqual compares the hex digests in time that does not depend on where
        // they differ; the entry's own algorithm and salt are used, so lines with another
        // algorithm still check.
        if (entry == null || passwd == null || !MessageDigest.isEqual(entry[3].getBytes(StandardCharsets.US_ASCII),
                digest(entry[1], entry[2], passwd).getBytes(StandardCharsets.US_ASCII))) {
            return new HashSet<Principal>();
        }
        return principals(entry);
    }

    public synchronized Set<Principal> getUser(String username) throws UserServiceException {
        String[] entry = read().get(username);
        return entry == null ? new HashSet<Principal>() : principals(entry);
    }

    public synchronized boolean addUser(String username, String password, String[] groups) throws UserServiceException {
        Map<String, String[]> all = read();
        // Adding fails for an existing or invalid name or a null password; updateUser below
        // accepts any name already in the file.
        if (!valid(username) || password == null || all.containsKey(username)) {
            return false;
        }
        all.put(username, entry(username, password, groups));
        write(all);
        return true;
    }

    public synchronized boolean updateUser(String username, String newPassword, String[] groups) throws UserServiceException {
        Map<String, String[]> all = read();
        if (!all.containsKey(username) || newPassword == null) {
            return false;
        }
        // A new salt is drawn even when only the groups change, and the groups given replace the
        // old ones.
        all.put(username, entry(username, newPassword, groups));
        write(all);
        return true;
    }

    public synchronized Set<User> listUsers() throws UserServiceException {
        Set<User> result = new LinkedHashSet<User>();
        for (String[] entry : read().values()) {
            User user = new UserImpl();
            user.setUserPrincipal(new PrincipalImpl(entry[0]));
            user.setPasswordDigest(entry[3]);
            Set<Principal> groups = new LinkedHashSet<Principal>();
            for (String g : groups(entry)) {
                groups.add(new GroupImpl(g));
            }
            user.setGroupPrincipals(groups);
            result.add(user);
        }
        return result;
    }

    public synchronized boolean deleteUser(String username) throws UserServiceException {
        Map<String, String[]> all = read();
        if (all.remove(username) == null) {
            return false;
        }
        write(all);
        return true;
    }

    private static boolean valid(String name) {
        // Colons separate fields and newlines separate users, so neither may appear in a name.
        return name != null && name.length() > 0 && name.indexOf(':') < 0 && name.indexOf('\n') < 0;
    }

    private static Set<Principal> principals(String[] entry) {
        Set<Principal> result = new HashSet<Principal>();
        result.add(new PrincipalImpl(entry[0]));
        for (String g : groups(entry)) {
            result.add(new GroupImpl(g));
        }
        return result;
    }

    private static List<String> groups(String[] entry) {
        List<String> result = new ArrayList<String>();
        // Empty and blank pieces are dropped, so "a,,b" gives the groups a and b.
        for (String g : entry[4].split(",")) {
            if (g.trim().length() > 0) {
                result.add(g.trim());
            }
        }
        return result;
    }

    private static String[] entry(String username, String password, String[] groups) throws UserServiceException {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        String saltHex = ToolBox.convertDigestToHexString(salt);
        StringBuilder g = new StringBuilder();
        for (int i = 0; groups != null && i < groups.length; i++) {
            // Groups must also pass valid and contain no comma, which separates groups; others are
            // silently skipped.
            if (valid(groups[i]) && groups[i].indexOf(',') < 0) {
                g.append(g.length() > 0 ? "," : "").append(groups[i].trim());
            }
        }
        // The digest input is the salt's hex text followed by the password; for example, salt 0a1b
        // and password pw hash the string 0a1bpw.
        return new String[] { username, ALGORITHM, saltHex, digest(ALGORITHM, saltHex, password), g.toString() };
    }

    private static String digest(String algorithm, String salt, String password) throws UserServiceException {
        try {
            return ToolBox.convertDigestToHexString(ToolBox.getDigest(algorithm, salt + password));
        } catch (NoSuchAlgorithmException e) {
            throw new UserServiceException(e);
        }
    }

    private Map<String, String[]> read() throws UserServiceException {
        long modified = file.lastModified();
        // A missing file has lastModified and length 0, so its empty map is cached until the file
        // appears.
        if (users != null && modified == loaded && file.length() == length) {
            return users;
        }
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    // Limit 5 keeps any further colons inside the group field. Lines starting with
                    // # or with fewer than five fields are skipped, and a repeated name keeps its
                    // first position with the last line's values.
                    String[] entry = line.split(":", 5);
                    if (entry.length == 5 && !line.startsWith("#")) {
                        result.put(entry[0], entry);
                    }
                }
            } catch (IOException e) {
                throw new UserServiceException(e);
            }
        }
        users = result;
        loaded = modified;
        length = file.length();
        return result;
    }

    private void write(Map<String, String[]> all) throws UserServiceException {
        StringBuilder text = new StringBuilder();
        for (String[] entry : all.values()) {
            // Only parsed entries are written, so comment lines and skipped lines are not carried
            // over.
            text.append(String.join(":", entry)).append('\n');
        }
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            // The temp file sits in the same directory and replaces the user file only after all
            // the text is written.
            File tmp = File.createTempFile("zero.users", ".tmp", dir);
            Files.write(tmp.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UserServiceException(e);
        }
        // Forces a reload, since an update that keeps the same length may not change lastModified
        // within the clock's resolution.
        users = null;
    }
}
