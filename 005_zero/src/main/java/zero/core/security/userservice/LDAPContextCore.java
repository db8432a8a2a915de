package zero.core.security.userservice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;

public class LDAPContextCore {

   protected static final String CLASS_NAME = LDAPContextCore.class.
        getCanonicalName();

   protected static final Logger logger = Logger.getLogger(
          CLASS_NAME,
          "zero.core.security.userservice.resource.messages");

   protected DirContext dirCtxt = null;

   // user service configurations
   protected String initialContextFactory = null;
   protected String providerUrl = null;
   protected String securityAuthentication = null;
   protected String securityPrincipal = null;

   /**
    * Reads the initial context factory, provider URL, and authentication
    * parameters from the configuration.
    * 
    * @see javax.naming.Context#INITIAL_CONTEXT_FACTORY
    * @see javax.naming.Context#PROVIDER_URL
    * @see javax.naming.Context#SECURITY_AUTHENTICATION
    */
   public LDAPContextCore() {

      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME, "LDAPContextCore");

      initialContextFactory = (String)
         GlobalContext.zget("/config/security/userservice/ldap#jndiInitialContextFactory");
      providerUrl = (String)
         GlobalContext.zget("/config/security/userservice/ldap#jndiProviderUrl");

      securityAuthentication = (String)
         GlobalContext.zget("/config/security/userservice/ldap#jndiSecurityAuthentication");
      if (!"none".equals(securityAuthentication) &&
          !"simple".equals(securityAuthentication)) {

         // log authentication configuration error
         LogHelper.log(logger,
                       Level.WARNING,
                       CLASS_NAME,
                       "LDAPContextCore",
                       "LOGKEY_LDAPBASED_CONFIG_ERROR_SECURITYAUTHENTICATION");
      }

      if (logger.isLoggable(Level.FINEST))
         LogHelper.log(logger,
                       Level.FINE,
                       CLASS_NAME,
                       "LDAPContextCore",
                       "\"{0}\" was instantiated with following spec.:\n{1}",
                       new String[] { CLASS_NAME, toString() });

      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "LDAPContextCore");
   }

   /**
    * Searches the groups of the specified user.
    * 
    * @return <code>null</code> if the context could not be opened or the
    * search failed, otherwise the search results.
    * @throws NamingException
    * @throws UserServiceException 
    */
   public NamingEnumeration<SearchResult> getGroupSubject(String userIdDn )
         throws NamingException, UserServiceException{

      if (logger.isLoggable(Level.FINER)) {
         logger.entering(CLASS_NAME,
                         "getGroupSubject",
                         userIdDn);
      }

      NamingEnumeration<SearchResult> _searchResults = null;
      try {
         // connect to directory service.
         if (!isOpen()) {
            if (logger.isLoggable(Level.FINEST)) {
               LogHelper.log(logger,
                             Level.FINEST,
                             CLASS_NAME,
                             "getGroupSubject",
                             "The context \"{0}\" is opened? > {1}",
                             new String[] { getClass().getCanonicalName(),
                                            Boolean.valueOf(isOpen()).toString()});
            }
            open(null, null);
         }

         // check result of connection procedure
         if (isOpen()) {

            // get base-DN and filter pattern,
            // then generate a search-pattern to find out the UID
            String _baseDn = (String) GlobalContext.zget("/config/security/userservice/ldap#ldapGroupBaseDn");
            String _searchFilter = getSearchPattern("/config/security/userservice/ldap#ldapGroupSearchFilterPattern", userIdDn);

            try {
               // search DN based on filter with a returning-attribute.
               List<String> _returnedAttrs = new ArrayList<String>();
               String _groupAttr = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapGroupAttributeType");
               _returnedAttrs.add(_groupAttr);
               _searchResults =
                  dirCtxt.search(_baseDn, _searchFilter, prepareSearchControls(_returnedAttrs));

            } catch (NamingException e) {
               // there isn't a valid DN for the specified key
               if (logger.isLoggable(Level.FINE)) {
                  LogHelper.log(logger,
                                Level.FINE,
                                CLASS_NAME,
                                "getGroupSubject",
                                "LOGKEY_LDAPBASED_DN_INCORRECT_VALUE",
                                new String[] { userIdDn },
                                e);
               }
            }
         }
      } finally {
         if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME,
                           "getGroupSubject",
                           _searchResults);
         }
      }

      return _searchResults;
   }
   /**
    * <p>Creates a <i>directory-context</i> with the specified userId and
    * password.</p>
    * 
    * <br>Each case is below.</br>
    * <p/>
    * 
    * <ul>
    * <li>Fixed-mode : both of userId and password are specified.
    * The DN is generated from the configured pattern and the
    * directory-context is created with it.</li>
    * <li>Flexible-mode : both of userId and password are specified.
    * The DN that corresponds userId is searched in the directory. If
    * its found, the directory-context is opened with the DN and
    * specified password.</li>
    * <li>Otherwise the userId or the password is empty and the
    * context is created with the configured principal, if any.</li>
    * </ul>
    * 
    * @param userId The identifier for the user.
    * @param password The password of the user.
    * 
    * @throws NamingException
    * @throws UserServiceException
    * 
    * @return The DN which is corresponded to the specified user-id.
    */
   public String open(String userId, String password)
         throws NamingException, UserServiceException {

      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME, "open", userId);

      String _principal = null;
      try {
         if (isOpen()) {

            if (logger.isLoggable(Level.FINEST))
               logger.logp(Level.FINEST,
                           CLASS_NAME,
                           "open",
                           "The context \"{0}\" is opened? > {1}",
                           new String[] { getClass().getCanonicalName(),
                                          Boolean.valueOf(isOpen()).toString() });
            close();
         }

         // anonymous access or using the virtual user?
         if ((userId == null) ||
             (userId.trim().equals("")) ||
             (password == null) ||
             (password.trim().equals(""))) {

            if ((userId != null) && !userId.trim().equals("")) {
               // a user id without a password is not authenticated
               logAuthenticationFailure(new AuthenticationException(), userId);
               return null;
            }
            _principal = userId;
         } else {

            // true fixed mode
            if (isFixedMode()) {
               String _userIdBaseDN = null;
               String _ldapUserIdRdnPattern = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdRdnPattern");
               String _ldapUserIdBaseDn = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdBaseDn");
               if (_ldapUserIdRdnPattern != null && _ldapUserIdBaseDn != null) {
                  _userIdBaseDN = _ldapUserIdRdnPattern + "," + _ldapUserIdBaseDn;
               }
               // fixed mode without userIdSearch
               _principal = getCanonicalDN(_userIdBaseDN, userId);
            } else {
               // flexible mode
               // connect to directory service.
               createContext(null, null);
               _principal = searchUserDnInFlexMode(userId);
               close();
            }
         }

         // creates context with a principal that is generated above.
         securityPrincipal = createContext(_principal, password);

         if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE,
                        CLASS_NAME,
                        "open",
                        toString());
         }

      } catch (AuthenticationException e) {
         logAuthenticationFailure(e, userId);
         return null;
      } catch (InvalidNameException e) {
         logAuthenticationFailure(e, userId);
         return null;
      } finally {
         if (logger.isLoggable(Level.FINER))
            logger.exiting(CLASS_NAME, "open", userId);
      }

      return _principal;
   }

   /**
    * Return true if the protocol is bound.
    * 
    * @return
    */
   public boolean isOpen() {
      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME, "isOpen");

      boolean _result = dirCtxt != null;

      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "isOpen", _result);

      return _result;
   }

   /**
    * Close the LDAP bind.
    * @throws NamingException
    */
   public void close() throws NamingException {

      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME, "close");

      // close this directory context.
      dirCtxt.close();
      dirCtxt = null;
      securityPrincipal = null;

      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "close");
   }
   
   /**
    * <p>
    * Try to get the DN for the specified user-id. <br></br>
    * If the DN is provided as input, it is only checked to verify if
    * it exists in the directory.
    * </p>
    * 
    * @param username The identifier for specific user.
    * 
    * @return <code>null</code> if the user is not valid otherwise dn.
    * 
    * @throws NamingException
    * @throws UserServiceException 
    */
   public String validateUser(String username)
         throws UserServiceException,
                NamingException {

      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME, "validateUser", username);

      String _dn = null;

      // connect to directory service.
      if (!isOpen()) {

         if (logger.isLoggable(Level.FINEST)) {

            LogHelper.log(logger,
                          Level.FINEST,
                          CLASS_NAME,
                          "validateUser",
                          "The context \"{0}\" is opened? > {1}",
                          new String[] { getClass().getCanonicalName(),
                                         Boolean.valueOf(isOpen()).toString()});
         }
         open(null, null);
      } 

      // check result of connection procedure
      if (isOpen()) {

         // check if the applied username is a DN or no
         String baseDN = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdBaseDn");
         String objectFilterPattern = (String)GlobalContext.zget("/config/security/userservice/ldap#fullBaseDNFilterPattern");
         
         if(logger.isLoggable(Level.FINEST))
            LogHelper.log(logger,
                          Level.FINEST,
                          CLASS_NAME,
                          "validateUser",
                          "baseDN ["+baseDN+ "]" + "objectFilterPattern [" + objectFilterPattern + "]");

         if(fullDN(username, baseDN)){
            if(logger.isLoggable(Level.FINEST))
               LogHelper.log(logger,
                             Level.FINEST,
                             CLASS_NAME,
                             "validateUser",
                             "full DN specified");

            _dn = searchUserDn(username, objectFilterPattern);

         } else {

            if(logger.isLoggable(Level.FINEST))
               LogHelper.log(logger,
                             Level.FINEST,
                             CLASS_NAME,
                             "validateUser",
                             "full DN not specified");
            // fixed mode
            if (isFixedMode()) {
               String _ldapUserIdRdnPattern = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdRdnPattern");
               String _ldapUserIdBaseDn = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdBaseDn");

               String _userIdBaseDn = null;
               if (_ldapUserIdRdnPattern != null && _ldapUserIdBaseDn != null) {
                  _userIdBaseDn = _ldapUserIdRdnPattern + "," + _ldapUserIdBaseDn;
               }
               _dn = getCanonicalDN(_userIdBaseDn, username);
               // generate filter pattern
               String _searchFilter = generateUserSearchFilterFromUserDn(_dn);
               if (_ldapUserIdBaseDn == null) {
                  _ldapUserIdBaseDn = _dn.substring(_dn.indexOf(",") + 1);
               }
               _dn = searchUserDn(_ldapUserIdBaseDn, _searchFilter);
            } else {
               // flexible mode
               _dn = searchUserDnInFlexMode(username);
            } 

            if (logger.isLoggable(Level.FINER))
               logger.exiting(CLASS_NAME, "validateUser", _dn);
         }
      }

      return _dn;
   }

   /**
    * Creates an <i>initial context</i> with the specified the same user id and password as
    * <code>principal</code> and <code>credential</code> arguments.
    * 
    * @param principal the user id that causes to bind this context
    * @param credential the password for this user id
    * 
    * @return The principal used for the bind. If both of the principal and
    * credential are empty, this is the configured principal for "simple"
    * authentication, otherwise an empty string.
    * 
    * @throws NamingException
    */
   protected String createContext(String principal,
                                  String credential)
         throws NamingException {

      if (logger.isLoggable(Level.FINER)) {
         logger.entering(CLASS_NAME,
                         "createContext",
                         new Object[] { principal });
      }


      String _securityPrincipal = "";
      String _securityCredentials = "";

      if (principal == null) {
         principal = "";
      }
      if (credential == null) {
         credential = "";
      }

      if (principal.trim().equals("") && 
          credential.trim().equals("")) {
         if ("simple".equals(securityAuthentication)) {
            // bind with the configured principal and credentials
            _securityPrincipal =
                  (String)GlobalContext.zget("/config/security/userservice/ldap#jndiSecurityPrincipal", "");
            _securityCredentials =
                  (String)GlobalContext.zget("/config/security/userservice/ldap#jndiSecurityCredentials", "");
            _securityCredentials = XOREncoder.decode(_securityCredentials);
         }
      } else {
         _securityPrincipal = principal;
         _securityCredentials = credential;
      }
      // log server authentication challenge
      if (logger.isLoggable(Level.FINE)) {
         LogHelper.log(logger, Level.FINE, CLASS_NAME, "createContext",
               "The user service \"{0}\" challenges authentication with \"{1}\" and following spec.:\n{2}",
               new String[] { getClass().getCanonicalName(), _securityPrincipal,
                             toString(_securityPrincipal) });
      }

      // each parameter is assigned into corresponding field at this class
      Properties lEnv = new Properties();

      lEnv.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
      lEnv.put(Context.PROVIDER_URL, providerUrl);

      lEnv.put(Context.SECURITY_AUTHENTICATION, securityAuthentication);
      lEnv.put(Context.SECURITY_PRINCIPAL, _securityPrincipal);
      lEnv.put(Context.SECURITY_CREDENTIALS, _securityCredentials);

      // Additional environment properties for SSL
      if (GlobalContext
            .zcontains("/config/security/userservice/ldap#ldapSocketFactory")) {

         lEnv.put("java.naming.ldap.factory.socket",
               GlobalContext
                     .zget("/config/security/userservice/ldap#ldapSocketFactory"));
      }

      // create initial context
      dirCtxt = new InitialDirContext(lEnv);

      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "createContext", _securityPrincipal);

      return _securityPrincipal;
   }

   /**
    * Search the DN in LDAP with the configured search filter pattern. <br>
    * This method is available with flexible-mode.
    * 
    * @param userId the void value specified by the parameter is not recommended.
    * 
    * @return If the DN was not found, the returning value of this method is
    * <code>null</code>.
    * 
    * @throws NamingException 
    * @throws UserServiceException 
    */
   protected String searchUserDnInFlexMode(String userId ) 
         throws NamingException, UserServiceException {

      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME,
                         "searchUserDnInFlexMode",
                         userId);

      String _dn = null;

      try {
         // get base-DN and filter pattern, them generate
         // a search-pattern to find out the UID
         String _baseDn = (String) GlobalContext.
                                      zget("/config/security/userservice/ldap#ldapUserIdBaseDn");
         String _searchFilter = getSearchPattern(
               "/config/security/userservice/ldap#ldapUserIdSearchFilterPattern",
               userId);

         // search DN based on filter with a returning-attribute.
         _dn = searchUserDn(_baseDn, _searchFilter);
      } finally {

         if ((_dn == null) || 
             (_dn.trim().equals(""))) {

            _dn = null;

            if (logger.isLoggable(Level.FINEST))
               LogHelper.log(logger,
                             Level.FINEST,
                             CLASS_NAME,
                             "searchUserDnInFlexMode",
                             "The DN was found : \"{0}\"._NOT_FOUND",
                             new String[] { userId });
         }

         if (logger.isLoggable(Level.FINER))
            logger.exiting(CLASS_NAME, "searchUserDnInFlexMode", _dn);
      }

      return _dn;
   }

   /**
    * Search the specified pattern under specified DN in the directory.
    * 
    * @param baseDn the offset of searching in the directory.
    * @param searchFilter specified pattern to search user's DN.
    * 
    * @return if a DN was found, otherwise <code>null</code>
    * 
    * @throws NamingException
    */
   protected String searchUserDn(String baseDn, String searchFilter )
         throws NamingException {

      if (logger.isLoggable(Level.FINER)) {
         logger.entering(CLASS_NAME,
                         "searchUserDn",
                         new String[] { baseDn,
                                        searchFilter });
      }

      String _dn = null;

      // search the pattern under specified DN.
      NamingEnumeration<SearchResult> _namingEnum = dirCtxt.search(
            baseDn,
            searchFilter,
            prepareSearchControls(null));
      // get an arbitrary value from the DNs list.
      SearchResult _searchResult = null;
      if (_namingEnum.hasMore()) {

         _searchResult = _namingEnum.next();
         _dn = _searchResult.getNameInNamespace();

         if (logger.isLoggable(Level.FINEST)) {

            LogHelper.log(logger,
                          Level.FINEST,
                          CLASS_NAME,
                          "searchUserDn",
                          "The DN was found : \"{0}\".",
                          new String[] { _dn });
         }
      }

      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "searchUserDn", _dn);

      return _dn;
   }

   /**
    * Set the constraints of SearchControls from the configuration.
    * 
    * @param returningAttributes list of an attribute that is included into
    * <code>SearchResults</code>.
    * 
    * @see javax.naming.directory.SearchControls
    * @return
    */
   protected SearchControls prepareSearchControls(List<String> returningAttributes ) {

      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME,
                         "prepareSearchControls",
                         returningAttributes);

      SearchControls _controls = new SearchControls();

      // set the search-scope
      Long _scope = (Long) GlobalContext
            .zget("/config/security/userservice/ldap#ldapSearchScope");

      _controls.setSearchScope(_scope.intValue());
      if(logger.isLoggable(Level.FINEST))
         LogHelper.log(logger,
                       Level.FINEST,
                       CLASS_NAME,
                       "prepareSearchControls",
                       "The user service \"{0}\" sets \"{1}\" to \"{2}\" of SearchControls.",
                       new String[] { getClass().getCanonicalName(),
                                      _scope.toString(),
                                     "SearchScope" });

      // set the maximum wait for time-limit
      Long _limit = (Long) GlobalContext
            .zget("/config/security/userservice/ldap#ldapSearchTimeLimit");

      _controls.setTimeLimit(_limit.intValue());
      if (logger.isLoggable(Level.FINEST))
         LogHelper.log(logger,
                       Level.FINEST,
                       CLASS_NAME,
                       "prepareSearchControls",
                       "The user service \"{0}\" sets \"{1}\" to \"{2}\" of SearchControls.",
                       new String[] { getClass().getCanonicalName(),
                                      _limit.toString(),
                                      "TimeLimit" });

      // set the array of returning attribute
      if (returningAttributes != null &&
          returningAttributes.size() > 0) {

         _controls.
            setReturningAttributes(returningAttributes.toArray(new String[0]));
         if (logger.isLoggable(Level.FINEST)) {
            for(String attribute : returningAttributes) {
               if (logger.isLoggable(Level.FINEST)) {
                  LogHelper.log(logger,
                                Level.FINEST,
                                CLASS_NAME,
                                "prepareSearchControls",
                                "The user service \"{0}\" sets \"{1}\" to \"{2}\" of SearchControls.",
                                new String[] { getClass().getCanonicalName(),
                                               attribute,
                                               "ReturningAttribute"});
               }
            }
         }
      }

      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "prepareSearchControls", _controls);

      return _controls;
   }

   /**
    * Generate and format the DN with specified key.
    * 
    * @param pattern DN format.
    * @param rnValue A leaf of the DN.
    * 
    * @return dn
    */
   protected String getCanonicalDN(String pattern,
                                   String rnValue) {

      if(logger.isLoggable(Level.FINER)) {
         logger.entering(CLASS_NAME,
                         "getCanonicalDN",
                         new Object[] { pattern,
                                        rnValue });
      }

      String _dn = null;

      // check id and pattern not to be void
      if ((rnValue == null) || 
          (rnValue.trim().equals("")) ||
          (pattern == null) ||
          (pattern.trim().equals("")) ) {
 
         if (logger.isLoggable(Level.WARNING)) {

            LogHelper.log(logger,
                          Level.WARNING,
                          CLASS_NAME,
                          "getCanonicalDN",
                          "LOGKEY_LDAPBASED_USERIDDNPATTERN_EMPTY_PATTERN_OR_ID",
                          new String[] { pattern, rnValue });
         }

         _dn = rnValue;
      } else {

         _dn = MessageFormat.format(pattern, Rdn.escapeValue(rnValue));
         if (logger.isLoggable(Level.FINEST)) {

            LogHelper.log(logger,
                          Level.FINEST,
                          CLASS_NAME,
                          "getCanonicalDN",
                          "The DN \"{0}\" was generated.",
                          new String[] { _dn });
         }
      }

      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "getCanonicalDN", _dn);

      return _dn;
   }

   /**
    * Get a search-pattern to find out DN of specific user.
    * 
    * @param searchFilterPattern DN format used LDAP filter's operator.
    * @param searchValue Any informations specified by the searchFilterPattern.
    * 
    * @return String indicates a search-pattern.
    * 
    * @throws UserServiceException throws when the search-filter pattern has not been specified.
    */
   protected String getSearchPattern(String searchFilterPattern, String searchValue)
         throws UserServiceException{

      if (logger.isLoggable(Level.FINER)) {
         logger.entering(CLASS_NAME,
                         "getSearchPattern",
                         new Object[] { searchFilterPattern,
                                        searchValue });
      }

      String _pattern = null;
      String _generatedPattern = null;

      // check isEmpty about 2 params and trim search-value
      if ((searchValue == null) || 
          ((searchValue = searchValue.trim()).equals(""))) {

          if(logger.isLoggable(Level.SEVERE))
              LogHelper.log(logger,
                            Level.SEVERE,
                            CLASS_NAME,
                            "getSearchPattern",
                            "LOGKEY_LDAPBASED_SEARCH_INCORRECT_KEY",
                            new String[] { searchValue });

          throw new UserServiceException();
      }

      // get the pattern from GlobalContext and to verify
      _pattern = (String)GlobalContext.zget(searchFilterPattern);
      if(_pattern == null || _pattern.trim().equals("")) {
          if(logger.isLoggable(Level.SEVERE))
              LogHelper.log(logger,
                            Level.SEVERE,
                            CLASS_NAME,
                            "getSearchPattern",
                            "LOGKEY_CONFIGURATION_INCORRECT",
                            new String[] { searchFilterPattern });

          throw new UserServiceException();

      }

      // generate the search-pattern with information specified by param.
      _generatedPattern = MessageFormat.format(_pattern, escapeFilterValue(searchValue));
      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "getSearchPattern", _generatedPattern);

      return _generatedPattern;
   }

   /**
    * Escapes the characters that have a special meaning in an LDAP search
    * filter value.
    */
   private static String escapeFilterValue(String value) {
      StringBuilder _escaped = new StringBuilder();
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         switch (c) {
            case '\\':
               _escaped.append("\\5c");
               break;
            case '*':
               _escaped.append("\\2a");
               break;
            case '(':
               _escaped.append("\\28");
               break;
            case ')':
               _escaped.append("\\29");
               break;
            case '\u0000':
               _escaped.append("\\00");
               break;
            default:
               _escaped.append(c);
         }
      }
      return _escaped.toString();
   }

   /**
    * Detect which of fixed-mode or flexible-mode is.<br></br>
    * 
    * If the RDN pattern that is corresponded with user has not been defined, the
    * flexible-mode is activated.
    * 
    * @return true or false
    */
   protected boolean isFixedMode() {

      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME, "isFixedMode");
      boolean _result = false;

      String _userIdDnPattern = (String) GlobalContext
            .zget("/config/security/userservice/ldap#ldapUserIdRdnPattern", "");
      
      if ((_userIdDnPattern != null) && 
          ! _userIdDnPattern.trim().equals("")) {
         _result = true;
      }

      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "isFixedMode", _result);

      return _result;
   }

   /**
    * Parse unique name and generate search filter pattern to verify user and
    * avoid the searching of the same user name.
    * 
    * @param userDn the user's DN
    * 
    * @return
    * 
    * <pre>
    *    e.g.
    *       userDn   : uid=test,ou=People,o=example,c=co
    *       generated: (&(uid=test))
    * </pre>
    * 
    * @throws UserServiceException
    */
   protected String generateUserSearchFilterFromUserDn(String userDn)
         throws UserServiceException {

      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME,
                         "generateUserSearchFilterFromUserDn",
                         userDn);

      StringBuilder _filter = new StringBuilder();
      int _pos = userDn.indexOf("=");
         String _attr = userDn.substring(0, _pos).trim();
         int _end = indexOfUnescaped(userDn, ',', _pos + 1);
         String _rawVal = userDn.substring(_pos + 1, _end);
         int _len = _rawVal.length();
         while (_len > 0 && Character.isWhitespace(_rawVal.charAt(_len - 1))
                && (_len < 2 || _rawVal.charAt(_len - 2) != '\\')) {
            _len--;
         }
         _rawVal = _rawVal.substring(0, _len);
         int _start = 0;
         while (_start < _rawVal.length() && Character.isWhitespace(_rawVal.charAt(_start))) {
            _start++;
         }
         _rawVal = _rawVal.substring(_start);
         Object _unescaped = Rdn.unescapeValue(_rawVal);
         String _val = (_unescaped instanceof String) ? (String) _unescaped : _rawVal;
         _filter.append("(&(");
         _filter.append(_attr);
         _filter.append("=");
         _filter.append(escapeFilterValue(_val));
         _filter.append("))");
      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME,
                        "generateUserSearchFilterFromUserDn" + _filter.toString());

      return _filter.toString();
   }

   private static int indexOfUnescaped(String s, char ch, int from) {
      for (int i = from; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '\\') {
            i++;
         } else if (c == ch) {
            return i;
         }
      }
      return -1;
   }

   protected void logAuthenticationFailure(Exception e, String userId) {

      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME,
                         "logAuthenticationFailure",
                         new Object[] { e, userId });

      if (logger.isLoggable(Level.FINE)) {
         LogHelper.log(logger,
                       Level.FINE,
                       CLASS_NAME,
                       "logAuthenticationFailure",
                       "LOGKEY_LOGIN_RESULT_FAILURE",
                       new String[] { getClass().getCanonicalName(), userId });
         LogHelper.log(logger,
                       Level.FINE,
                       CLASS_NAME,
                       "logAuthenticationFailure",
                       toString());
         LogHelper.log(logger,
               Level.FINE,
               CLASS_NAME,
               "logAuthenticationFailure",
               "exception",
               e);
      }

      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "logAuthenticationFailure");
   }
   /**
    * Check if the supplied principal is a full DN.
    * Input: pattern - the principal
    * Input: baseDn - the base DN
    * Output:true - specified principal represents a full DN
    *       false - specified principal represents a shortname
    */
   private boolean fullDN(String pattern, String baseDn){
      if(pattern == null || pattern.length() < 3 || pattern.indexOf('=') < 0){
          return false;
      }

      int idx = pattern.indexOf('=');
      boolean isIgnoreBaseDN = (Boolean) GlobalContext.zget("/config/security/userservice/ldap#ignoreBaseDN");
      

      if(isIgnoreBaseDN){
          // ignoreBaseDN is true
          if(pattern.indexOf('\\') < 0 && pattern.indexOf('"') < 0){
              return true;
          }
          else {
              if(pattern.charAt(idx-1) == '\\' && pattern.indexOf('=', idx+1) < 0){
                  // the only '=' is escaped
                  return false;
              }

              // case "cn=System Administrator"
              // and other case "dn=abc,dn=abd"
              boolean ok = false;
              for(int i = 0; i < pattern.length(); i++){
                  if(pattern.charAt(i) == '='){
                      ok = true;
                  }

                  //if pattern is "cn=abc\=" or "cn\=", ok = false;
                  if(pattern.charAt(i) == '\\' && pattern.charAt(i+1) == '='){
                      ok = false;
                      i = i + 1;
                  }

                  //if pattern is "cn=\"c,d=e\"", ok = false
                  else if(pattern.charAt(i) == '"'){
                      boolean quotes = true;
                      for(int j = i; (j < pattern.length() && quotes); j++){
                          if(pattern.charAt(j) == '='){
                              for(int k = j+1; k < pattern.length() && quotes; k++){
                                  if(pattern.charAt(k) == '"'){
                                      ok = false;
                                      quotes = false;
                                      i = k;
                                  }
                              }
                          }
                      }
                  }
              }

              return ok;
          }
      }
      else {
          // case " cn= search" ou=",
          if(baseDn.length() > 0){
              String pt = removeDNSpace(pattern, 0).toLowerCase();
              String bd = removeDNSpace(baseDn, 0).toLowerCase();
              if(pt.endsWith(bd)){
                  return true;
              }
          } 

          if(baseDn.length() < 1){
              return true;
          }

          // can't handle the case '=' more than one
          if( pattern.indexOf('=', idx + 1) < 0)
              return true;
          else
              return false; 
      }

  }
  public static String removeDNSpace(String str, int startIndex){
      if(str == null || str.length() == 0)
          return str;

      if( str.indexOf(" ") == -1 || str.indexOf("=") == -1 )
          return str;

          int idx = startIndex;
          if(idx == -1)
              idx = str.indexOf('/');
          if(idx < 0 || str.length() < idx + 2){
              return str;
          }

          boolean removeSpace = false;
          boolean quote = false;
          StringBuffer sbf = new StringBuffer();
          for(int i = 0; i < str.length(); i++){
              if(i > idx+1 && str.charAt(i-2) != '\\' && str.charAt(i-1) == ',' && str.charAt(i) == ' '){
                  //remove the space after the DN comma
                  removeSpace = true;
              }

              if(i > idx+1 && str.charAt(i-1) == '=' && str.charAt(i) == ' '){
                  // remove the space after "???="
                  removeSpace = true;
              }

             if(i > idx+1 && str.charAt(i-1) != '\\' && str.charAt(i) == '"'){
                 // meet the first of quotes
                 if(quote){
                     quote = false;
                 } else {
                     quote = true;
                 }
             }

             char c = str.charAt(i);
             if(c == ' ' && removeSpace && !quote){
                 //remove the space after the DN comma
                 removeSpace = false;
             }
             else{
                 removeSpace = false;
                 sbf.append(c);
             }
          }

          int len = sbf.length();
          for(int i = len - 2; i > idx; i--){
              if(sbf.charAt(i) == ' ' && sbf.charAt(i-1) != '\\'){
                  if(sbf.charAt(i+1) == ',' || sbf.charAt(i+1) == '='){
                      sbf.deleteCharAt(i);
                  }
              }
          }

          return sbf.toString();
  }

   @Override
   public String toString() {

      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME, "toString");

      String _principal = null;
      if (securityPrincipal != null)
         _principal = securityPrincipal;

      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "toString");

      return toString(_principal);
   }

   /**
    * Return the configuration properties related to the LDAPContextCore.
    * 
    * @param principal The DN bound. That may be null.
    * 
    * @return
    */
   protected String toString(String principal) {

      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME, "toString", principal);

      StringBuilder _profile = new StringBuilder();

      _profile.append(getClass().getCanonicalName());
      _profile.append("\n");
      _profile.append("   {");
      _profile.append("\n");
      _profile.append("      ");
      _profile.append(Context.INITIAL_CONTEXT_FACTORY);
      _profile.append(":");
      _profile.append(initialContextFactory);
      _profile.append("\n");
      _profile.append("      ");
      _profile.append(Context.PROVIDER_URL);
      _profile.append(":");
      _profile.append(providerUrl);
      _profile.append("\n");

      _profile.append("      ");
      _profile.append(Context.SECURITY_AUTHENTICATION);
      _profile.append(":");
      _profile.append(securityAuthentication);
      _profile.append("\n");

      if ((principal != null) && 
          (! principal.trim().equals(""))) {
         _profile.append("      ");
         _profile.append(Context.SECURITY_PRINCIPAL);
         _profile.append(":");
         _profile.append(principal);
         _profile.append("\n");
      }
      _profile.append("      Is Open ?");
      _profile.append(":");
      _profile.append(this.isOpen());
      _profile.append("\n");
      _profile.append("   }");
      _profile.append("\n");

      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "toString");

      return _profile.toString();
   }
}
