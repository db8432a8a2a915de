package zero.core.security.userservice;

import java.security.Principal;
import java.util.Set;

/**
 * ユーザおよびグループに対する属性を統合する。<br />
 * 
 * ユーザ認証、ユーザ情報の取得についてユーザ情報に対するインタフェースをなす。
 * このデータの形式はJAASの{@code Subject}に倣い、{@code Principal}で表す。<br />
 * 
 * @see UserService
 * 
 */
public interface User {
    //==========================================================================
    //
    // Public method
    //
    //==========================================================================
    //--------------------------------------------------------------------------
    /** @return ユーザのPrincipal */
    public Principal getUserPrincipal();
    /** @return アカウントのパスワード */
    public String getPasswordDigest();
    /** @return 所属するグループをまとめたPrincipalのset */
    public Set<Principal> getGroupPrincipals();
    /** @return ユーザ、グループのPrincipalをまとめたset */
    public Set<Principal> getAllPrincipals();

    //--------------------------------------------------------------------------
    /** @param user ユーザのPrincipal */
    public void setUserPrincipal(Principal user);

    /** @param passwd アカウントのパスワード */
    public void setPasswordDigest(String passwd);

    /** @param groups グループの
     * Principalのset */
    public void setGroupPrincipals(Set<Principal> groups);
}
