package zero.core.security.userservice;

import java.security.Principal;
import java.util.Set;

/**
 * ユーザ情報の取得を行う単位インタフェース。<br/>
 * 
 * 認証サーバ上のデータ形態から変換を行って得た{@code Set<Principal>}を返却する。
 *
 */
public interface UserService {
    //==========================================================================
    //
    // Public method
    //
    //==========================================================================
    //--------------------------------------------------------------------------
    /**
     * ユーザの認証を行う。
     * 
     * @param username ユーザ名
     * @param passwd ユーザ・パスワード
     * @return ユーザ情報をまとめた{@code Set<Principal>}
     * @throws UserServiceException ユーザの認証に失敗した
     */
    public Set<Principal> login(String username, String passwd)
        throws UserServiceException;


    /**
     * ユーザ情報をPrincipalSetとして得る。
     * 
     * @param username ユーザ名
     * @return ユーザ情報を示す{@code Set<Principal>}
     * @throws UserServiceException ユーザ情報の取得に失敗した
     */
    public Set<Principal> getUser(String username)
        throws UserServiceException;
}
