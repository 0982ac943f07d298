// Stand-in for the Facebook SDK's LoginManager: t() (log in with read permissions) starts the login screen for
// result; its result (extras user_id and optional access_token, or authentication_token for a limited login)
// turns into the registered callback's onSuccess / onCancel / onError; logOut drops the current token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Here logOut only clears the current access token, while the Facebook SDK's logOut also clears
 * the current profile.
 */
public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final LoginManager instance = new LoginManager();

    private Set<String> requested = new HashSet<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String userId = data == null ? null : data.getStringExtra("user_id");
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            }
            else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("authentication_token")) {
                callback.onSuccess(new LoginResult(null, requested));
            }
            else if (resultCode == Activity.RESULT_OK && userId != null && !userId.isEmpty()) {
                AccessToken.setCurrentAccessToken(AccessToken.issue(data.getStringExtra("access_token"), userId));
                callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken(), requested));
            }
            else {
                callback.onError(new FacebookException("login failed: result " + resultCode + ", no user id"));
            }
            return true;
        });
    }

    public void t(Activity activity, Collection<String> permissions) {
        requested = new HashSet<>(permissions);
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
