/*
 * Holds a user principal, a password string and a set of group principals behind plain getters and
 * setters, and merges them on request. Fields start null. getGroupPrincipals and getAllPrincipals
 * turn null into empty sets, while getUserPrincipal and getPasswordDigest return null as stored.
 */
package zero.core.security.userservice;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

/**
 * ユーザインタフェースの実装。
 * 
 * 
 * @see User
 */
public class UserImpl implements User {

    //==========================================================================
    //
    // Instance Field
    //
    //==========================================================================
    /** ユーザのPrincipal。 */
    private Principal userPrincipal = null;
    /** 認証パスワード。 */
    private String passwordDigest = null;
    /** ユーザの所属するグループをまとめSetにしたもの。 */
    private Set<Principal> groupPrincipals = null;

    //==========================================================================
    //
    // Instance Method(Inspector)
    //
    //==========================================================================

    @Override
    public Set<Principal> getGroupPrincipals() {
        // When no groups were set, a fresh empty set is returned, so adding to it does not change
        // this object. Once groups are set, the stored set itself is returned and changes made to
        // it are seen here.
        if (this.groupPrincipals == null) {
            return new HashSet<Principal>();
        }
        return this.groupPrincipals;
    }

    //--------------------------------------------------------------------------
    @Override
    public String getPasswordDigest() {
        return this.passwordDigest;
    }

    //--------------------------------------------------------------------------
    @Override
    public Principal getUserPrincipal() {
        return this.userPrincipal;
    }

    //--------------------------------------------------------------------------
    /**
     * ユーザとグループのPrincipalsをまとめた新しい{@code Set}を返却する。
     * 返却する{@code Set}は新たに作成したものであり、変更してもこのオブジェクトには
     * 影響しない。<br />
     * 
     * @return {@code User}のユーザ名と所属グループをまとめたset
     */
    @Override
    public Set<Principal> getAllPrincipals() {
        Set<Principal> allPrincipals = new HashSet<Principal>();

        if (this.userPrincipal != null) {
            allPrincipals.add(this.userPrincipal);
        }
        if (this.groupPrincipals != null) {
            // Because the result is a set, a group principal equal to the user principal appears
            // only once.
            allPrincipals.addAll(this.groupPrincipals);
        }
        return allPrincipals;
    }

    //--------------------------------------------------------------------------
    @Override
    public void setGroupPrincipals(Set<Principal> groups) {
        // The given set is kept by reference, not copied. null is accepted and is read back as an
        // empty set.
        this.groupPrincipals = groups;
    }

    //--------------------------------------------------------------------------
    @Override
    public void setPasswordDigest(String passwdDigest) {
        this.passwordDigest = passwdDigest;
    }

    //--------------------------------------------------------------------------
    @Override
    public void setUserPrincipal(Principal user) {
        this.userPrincipal = user;
    }

    //--------------------------------------------------------------------------
    /**
     * 実オブジェクトでは無く内容のみのデータを表現するための文字列化をする。<br />
     * ユーザのPrincipalと所属グループのPrincipalをString化して
     * {@code [user, [groups]]}の形式にまとめる。
     * @return ユーザ情報のオブジェクトを表した文字列
     */
    @Override
    public String toString() {
        StringBuffer _buff = new StringBuffer("[");
        if (this.userPrincipal != null) {
            _buff.append(this.userPrincipal.toString());
        }
        _buff.append(", ");
        // Example: with no user and no groups the result is "[, ]". An empty group set prints the
        // same way as null.
        if (this.groupPrincipals != null && this.groupPrincipals.size() > 0) {
            _buff.append(this.groupPrincipals.toString());
        }
        _buff.append("]");
        return _buff.toString();
    }
}
