// Stand-in for Google sign-in's GoogleSignInApi: reads the sign-in screen's result intent,
// whose extra "account" names the account chosen; a success becomes the signed-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final String EXTRA_ACCOUNT = "account";

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String id = data.getStringExtra(EXTRA_ACCOUNT);
        if (id == null || id.isEmpty()) {
            return new GoogleSignInResult(null, new Status(12501, "sign in cancelled"));
        }
        GoogleSignIn.remember(null, id);
        return new GoogleSignInResult(new GoogleSignInAccount(id), Status.RESULT_SUCCESS);
    }
}
