// Stand-in for the Facebook SDK's LoginResult: a() is the access token (null after a limited login).
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> grantedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> grantedPermissions) {
        this.accessToken = accessToken;
        this.grantedPermissions = grantedPermissions;
    }

    public AccessToken a() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "LoginResult{token=" + accessToken + ", granted=" + grantedPermissions + "}";
    }
}
