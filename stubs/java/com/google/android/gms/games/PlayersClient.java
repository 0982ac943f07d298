// Stand-in for Play Games' PlayersClient: the current player of a signed-in account; a Games
// profile needs a Google account (an email address), anything else fails.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final Context context;
    private final GoogleSignInAccount account;

    PlayersClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        if (!GoogleSignIn.isSignedIn(context, account)) {
            return Tasks.forException(new ApiException(new Status(4, "SIGN_IN_REQUIRED")));
        }
        String email = account.getEmail();
        int at = email.indexOf('@');
        if (at <= 0 || at == email.length() - 1) {
            return Tasks.forException(new ApiException(new Status(26502, "no Play Games profile for " + email)));
        }
        return Tasks.forResult(new Player(email));
    }
}
