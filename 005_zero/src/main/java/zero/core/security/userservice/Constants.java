package zero.core.security.userservice;

/**
 * 
 * Zeroコアセキュリティクラスで使用する定数を集約したクラス。
 */
public class Constants {

    //==========================================================================
    //
    // Public Constant
    //
    //==========================================================================
    //--------------------------------------------------------------------------
    //  設定関連
    //--------------------------------------------------------------------------
    /** 設定ファイルを格納したディレクトリの名前。アプリケーションルートからの相対パスで表す。 */
    public static final String DIRECTORY_NAME_CONFIG = "config";
    /** ユーザ・ファイルの名前。 */
    public static final String FILE_NAME_USERFILE = "zero.users";
    /** システムメッセージ設定ファイル名(クラスパスからの相対パス) */
    public static final String CONFIG_NAME_MESSAGEPROPERTIES = "zero.core.security.userservice.resource.messages";

    //--------------------------------------------------------------------------
    //  設定ファイルのキーの共通要素。
    //--------------------------------------------------------------------------
    /** LDAPコンテキストが共通の属性。 */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_CN = "cn";
    /** LDAPコンテキストが共通の属性。 */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_SN = "sn";
    /** 属性{@code userPassword}の型名。 */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_PERSON_USERPASSWORD = "userPassword";
    /** 属性{@code uid}の型名。 */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_INETORGPERSON_UID = "uid";
    /** 属性{@code mail}の型名。 */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_INETORGPERSON_MAIL = "mail";
    /** 属性{@code uniqueMember}の型名。 */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_GROUPOFUNIQUENAMES_UNIQUEMEMBER = "uniqueMember";
    /** 属性{@code member}の型名。 */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_GROUPOFNAMES_MEMBER = "member";
    
    //--------------------------------------------------------------------------
    //  設定ファイルのキーに対して有効な値。
    //--------------------------------------------------------------------------
    /** 既定のアプリケーション・ルートを表す{@code "."}。 */
    public static final String DEF_VALUE_APPROOT = ".";
    
    //--------------------------------------------------------------------------
    //  JNDI認証で指定可能な値。
    //--------------------------------------------------------------------------
    /** JNDIの接続時の認証方法。{@code simple}。 */
    public static final String VALUE_SECURITYAUTHENTICATION_SIMPLE = "simple";
    /** JNDIの接続時の認証方法。認証しない{@code none}。 */
    public static final String VALUE_SECURITYAUTHENTICATION_NONE = "none";

    //--------------------------------------------------------------------------
    //  終了時のステータスを定義する。
    //--------------------------------------------------------------------------
    /** 通常終了時に与えるステータス。 */
    public static final int EXIT_STATUS_NORMAL = 0;
    /** 警告あり終了時に与えるステータス。 */
    public static final int EXIT_STATUS_WARNING = -1;

}
