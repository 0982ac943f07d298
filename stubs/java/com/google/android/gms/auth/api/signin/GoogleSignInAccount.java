// Stand-in for Google sign-in's GoogleSignInAccount: an account named by its email
// (null for the default account handed out for extensions such as Fit).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
