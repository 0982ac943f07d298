// Stand-in for Google sign-in's GoogleSignIn: the signed-in account and the Fit access granted per account,
// kept in the app's shared preferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.FitnessOptions;

import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    private static final String ACTION_FIT_CONSENT = "com.google.android.gms.fitness.CONSENT";
    private static final String KEY_ACCOUNT = "account";
    private static Context app;

    private static SharedPreferences prefs(Context context) {
        if (context != null) {
            app = context.getApplicationContext();
        }
        return app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    static void remember(Context context, String email) {
        prefs(context).edit().putString(KEY_ACCOUNT, email).apply();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(KEY_ACCOUNT, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static boolean isSignedIn(Context context, GoogleSignInAccount account) {
        return account != null && account.getEmail() != null
                && account.getEmail().equals(prefs(context).getString(KEY_ACCOUNT, null));
    }

    /**
     * The scopes are ignored, so any account matching the remembered one passes, while Google
     * sign-in checks the scopes granted to the account.
     */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return isSignedIn(null, account);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        prefs(context);
        return new GoogleSignInClient(context);
    }

    private static String fitKey(GoogleSignInAccount account) {
        return "fit:" + (account == null || account.getEmail() == null ? "" : account.getEmail());
    }

    public static boolean hasPermissions(GoogleSignInAccount account, FitnessOptions options) {
        return prefs(null).getStringSet(fitKey(account), Set.of()).containsAll(options.getAccess());
    }

    /**
     * Access is recorded as granted before the consent screen starts, whatever its result, while
     * Google Fit grants it only when the user agrees.
     */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, FitnessOptions options) {
        Set<String> granted = new HashSet<>(prefs(activity).getStringSet(fitKey(account), Set.of()));
        granted.addAll(options.getAccess());
        prefs(activity).edit().putStringSet(fitKey(account), granted).apply();
        activity.startActivityForResult(new Intent(ACTION_FIT_CONSENT), requestCode);
    }

    public static GoogleSignInAccount getAccountForExtension(Context context, FitnessOptions options) {
        GoogleSignInAccount account = getLastSignedInAccount(context);
        return account != null ? account : new GoogleSignInAccount(null);
    }
}
