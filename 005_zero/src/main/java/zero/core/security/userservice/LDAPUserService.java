/*
 * Looks up users and their groups in an LDAP directory and returns them as one set of principals.
 * Both login and getUser first turn the user name into a DN through the shared LDAPContextCore
 * field: login does this by opening the context with the password, getUser by validating the name.
 * The DN then goes to getGroupPrincipals, which fetches group search results and hands them to
 * convertNamingEnumToPrincipalsSet to build GroupImpl entries, and the user's own PrincipalImpl is
 * added last. Each public call closes the context in its finally block. Naming failures are logged
 * and rethrown as UserServiceException.
 */
package zero.core.security.userservice;

import java.security.Principal;
import zero.core.security.Group;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.GroupImpl;
import zero.core.security.PrincipalImpl;

/**
 * ユーザ・サービスのLDAP実装。<br />
 * 
 * 認証サーバを利用し、ユーザ認証およびユーザ属性の取得をする。
 * LDAP接続における設定値は、コアの設定ファイルより取得する。
 * 認証サーバとの通信規約を参照しユーザDNの取得を行う。その後、ユーザ属性の取得を行う。<br />
 * 
 * @see UserService
 */
public class LDAPUserService implements UserService {

    //==========================================================================
    // Private Constant
    //==========================================================================
    private static final String CLASS_NAME = LDAPUserService.class.getCanonicalName();

    /**
     * Message keys passed with this logger are looked up in the resource bundle named by
     * CONFIG_NAME_MESSAGEPROPERTIES.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            Constants.CONFIG_NAME_MESSAGEPROPERTIES);

    //==========================================================================
    //
    // Override Method
    // 
    //==========================================================================
    //--------------------------------------------------------------------------
    /**
     * ユーザ情報の取得をする。<br />
     * 
     * Subjectにグループ情報を格納し、アクセス制御を行うために必要。<br />
     * 
     * 認証サーバの規約に従い、ユーザDNの特定を行う。{@link LDAPContextCore}に関する
     * 設定はコアの設定ファイルの情報を用いる。ユーザDNに基づき、ユーザ属性の取得を行う。
     * ユーザDNが特定できない場合は空の{@code Set}を返却する。<br />
     * 
     * @param username ユーザ名
     * @return ユーザおよび所属グループの{@code Set<Principal>}
     * @throws UserServiceException LDAPを用いたユーザ情報の取得に失敗した為
     */
    @Override
    public Set<Principal> getUser(String username)
            throws UserServiceException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getUser", username);
        }
        Set<Principal> _userPr = null;
        try {
            // A null or whitespace-only name skips the directory entirely, because trim() makes "
            // " count as blank; _userPr stays null and falls through to the empty-set branch
            // below.
            if (username == null || username.trim().equals("")) {
                //記録のみ
            } else {
                //ユーザDNを取り込む
                String _userDn = ctxt.validateUser(username);
                // validateUser gives null when no DN is found for the name; then no groups are
                // fetched and an empty set is returned rather than an error.
                if (_userDn != null) {
                    _userPr = getGroupPrincipals(_userDn);
                    // getGroupPrincipals returns a HashSet it created, so adding the user
                    // principal is allowed; the result holds the groups plus the user name.
                    _userPr.add(new PrincipalImpl(username));
                }
            }
            // Reached both for blank names and for names with no DN, so callers get an empty set,
            // never null.
            if (_userPr == null) {
                _userPr = new HashSet<Principal>();
                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "getUser",
                            "The specified user name is \"\" or null.",
                            new String[] {username});
                }
            }
        } catch (NamingException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getUser",
                        "ldap.userservice.failed.to.get.user",
                        new String[] {e.getClass().getCanonicalName()}, e);
            }
            // Directory errors are wrapped so that callers only have to handle
            // UserServiceException.
            throw new UserServiceException(e);
        } finally {
            try {
                // The context is closed after every call, on success or failure. The isOpen check
                // skips closing a context that is not open.
                if (ctxt != null && ctxt.isOpen()) {
                    ctxt.close();
                }
            } catch (NamingException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getUser",
                            "ldap.userservice.error.closing.context",
                            new String[] {e.getClass().getCanonicalName()}, e);
                }
                // A close failure raises its own UserServiceException; thrown from a finally
                // block, it takes the place of any exception already leaving the try block.
                throw new UserServiceException(e);
            } finally {
                if (logger.isLoggable(Level.FINER)) {
                    logger.exiting(CLASS_NAME, "getUser", _userPr);
                }
            }
        }
        return _userPr;
    }


    //--------------------------------------------------------------------------
    /**
     * ユーザに対する認証を実行し、ユーザ属性の取得をする。<br />
     * 
     * Subjectにグループ情報を格納し、アクセス制御を行うために必要。<br />
     * 
     * 認証サーバの規約に従い、ユーザDNの特定を行う。{@link LDAPContextCore}に関する
     * 設定はコアの設定ファイルの情報を用いる。ユーザDNに基づき、ユーザ属性の取得を行う。
     * ユーザDNが得られない場合は空の{@code Set}を返却する。<br />
     * 
     * @param username 認証するユーザ名
     * @param passwd 認証するユーザの入力したパスワード
     * @return 認証されたユーザおよび所属グループの{@code Set<Principal>}
     * @throws UserServiceException LDAPを用いた認証に失敗した為
     */
    @Override
    public Set<Principal> login(String username, String passwd)
            throws UserServiceException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "login", username);
        }
        Set<Principal> _principals = null;
        try {
            // The short cut applies only when both name and password are blank. A blank name with
            // a password, or the reverse, still goes to ctxt.open; for example, name "" with
            // password "x" reaches the directory.
            if ((username == null || username.trim().equals(""))
                    && (passwd == null || passwd.trim().equals(""))) {
                _principals = new HashSet<Principal>();
                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "login",
                            "The specified user name is \"\" or null.",
                            new String[] {username});
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "login",
                            "The specified password is \"\" or null",
                            new String[] {passwd});
                }
            } else {
                //ユーザDNを取り込む
                String _userDn = ctxt.open(username, passwd);
                // open gives the DN when it yields one; null leads to an empty set, so the caller
                // sees an empty result rather than an exception.
                if (_userDn != null) {
                    _principals = getGroupPrincipals(_userDn);
                    _principals.add(new PrincipalImpl(username));
                } else {
                    _principals = new HashSet<Principal>();
                }
            }
        } catch (NamingException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "login",
                        "ldap.userservice.failed.login", e);
            }
            // The login failure is logged without the user name, then wrapped so callers only
            // handle UserServiceException.
            throw new UserServiceException(e);
        } finally {
            try {
                // Same closing rule as in getUser: the shared context is closed after every login,
                // whatever the outcome.
                if (ctxt != null && ctxt.isOpen()) {
                    ctxt.close();
                }
            } catch (NamingException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "login",
                            "ldap.userservice.error.closing.context",
                            e);
                }
                throw new UserServiceException(e);
            } finally {
                if (logger.isLoggable(Level.FINER)) {
                    logger.exiting(CLASS_NAME, "login", _principals);
                }
            }
        }
        return _principals;
    }

    //==========================================================================
    //
    // Protected method
    //
    //==========================================================================
    /**
     * ユーザDNを利用してグループ属性の一覧を取得し、{@code Principals Set}として
     * 返却する。{@code attributes.get()}の引数に属性を知らなくても取得可能な方法がない為、
     * {@code getAttributes.getAll()}で属性を取得しなければならない。
     * ついで、全ての属性に対してループにより探査をした後に、所定のキーに合致するものを
     * 取得する。<br />
     * 
     * @param userDn ユーザDN
     * @return グループ権限属性を持つ{@code Set<Principal>}
     * @throws UserServiceException
     * @throws NamingException
     */
    protected Set<Principal> getGroupPrincipals(String userDn) throws UserServiceException, NamingException {
        Set<Principal> _groupsPr = null;
        // The group search for this DN is delegated to the context. A null result means the user
        // belongs to no group and is handled here, so the converter never receives a null
        // enumeration.
        NamingEnumeration<SearchResult>  _sResults = ctxt.getGroupSubject(userDn);
        if (_sResults == null){
            //１つも属さない場合
            return new HashSet<Principal>();
        }
        _groupsPr = convertNamingEnumToPrincipalsSet(_sResults);
        return _groupsPr;
    }
    
    
    /**
     * ユーザDNを利用して取得したグループ属性を{@code PrincipalsSet}に変換する。<br />
     * 引数の{@code NamingEnumeration}が{@code SearchResult}を要素とすることを
     * 想定して変換を行う。{@code NamingEnumeration}から変換を行う対象は複数考えられる。<br />
     * 
     *  <ul>
     *    <li>検索が１つで複数の結果を{@code SearchResult}が含む場合</li>
     *    <li>２つ以上の検索がある</li>
     *  </ul>
     * 
     * なお、これらの結果に対しても重複した結果を持たせないようにする。<br />
     * 
     * @param namingEnum {@code NamingEnumeration<SearchResult>}
     * @return {@code PrincipalSet}
     * @throws NamingException 検索のための、NamingEnumerationが内部で処理に失敗した
     */
    protected Set<Principal> convertNamingEnumToPrincipalsSet(NamingEnumeration<SearchResult> namingEnum)
        throws NamingException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "convertNamingEnumToPrincipalsSet",
                    namingEnum);
        }
        Set<Principal> _groupsPr = null;
        /*
         *  Zeroの設定ファイルからLDAPに保存された、ユーザとグループの属性を
         *  用いる際の{@code Group}の属性値を行う為の、属性名の所得を行う。
         */
        String _groupAttrType = (String) GlobalContext.zget(
                "/config/security/userservice/ldap#ldapGroupAttributeType");
        
        // Only attributes whose ID equals the configured ldapGroupAttributeType contribute groups.
        // If that setting is absent the name is null, String.equals(null) is false for every ID,
        // and the set stays empty.
        _groupsPr = new HashSet<Principal>();
        Group _tmpGr = null; //オブジェクトの使いまわしをする
        SearchResult _searchResult = null;
        NamingEnumeration _atts = null;
        Attribute _att = null;
        Enumeration _attValsEnum = null;
        Object _element = null;

        // Walks every search result and every attribute of each one, because the group attribute
        // can only be found by scanning getAll(). Each value of a matching attribute becomes one
        // GroupImpl built from its toString().
        while (namingEnum.hasMore() == true){
            _searchResult = namingEnum.next();
            //ユーザDNに対する属性を取り込む
            _atts = _searchResult.getAttributes().getAll();
            //属性ごとに処理を行う
            while (_atts.hasMore() == true){
                _att = (Attribute) _atts.nextElement();
                // The comparison uses equals, so it is case-sensitive; an ID differing only in
                // case from the configured name is skipped.
                if (_att.getID().equals(_groupAttrType) == false){
                    continue; //該当しなければ、次へ
                }
                //該当するものがあればグループ属性の保持に取り込む
                _attValsEnum = _att.getAll();
                //属性の値について順番に取り込む
                while(_attValsEnum.hasMoreElements() == true) {
                    _element = _attValsEnum.nextElement();
                    // Example: results A and B whose matching attribute both hold "cn=staff" give
                    // one GroupImpl on the first visit, and the second is skipped by contains.
                    // That check relies on GroupImpl's equals and hashCode.
                    _tmpGr = new GroupImpl(_element.toString());
                    if (_groupsPr.contains(_tmpGr) == false) {
                        _groupsPr.add(_tmpGr);
                        if (logger.isLoggable(Level.FINEST)) {
                            LogHelper.log(logger, Level.FINEST, CLASS_NAME,
                                    "convertNamingEnumToPrincipalsSet",
                                    "An attribute \"{0}\" was added to groups.",
                                    new String[]{_element.toString()}
                            );
                        }
                    }
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "convertNamingEnumToPrincipalsSet", _groupsPr);
        }
        // Returns a new mutable HashSet, possibly empty; getUser and login add the user principal
        // to it.
        return _groupsPr;
    }
    
    
    //==========================================================================
    //  
    // Instance Method
    //
    //==========================================================================
    /** サービスで使用するLDAPの設定を行う、LDAPコンテキスト。 */
    private LDAPContextCore ctxt;

    /** 実体化する際はコンテキストの作成を行う。 */
    public LDAPUserService() {
        // Each service instance owns one context, which every login and getUser call on it reuses
        // and then closes.
        ctxt = new LDAPContextCore();
    }
}
