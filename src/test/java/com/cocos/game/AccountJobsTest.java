/*
 * Drives account binding through AppHost script calls and activity results. It then reads what the
 * script received as onThirdAccountLogin strings shaped player;accountType, where an empty player
 * means no login. The game sign-in under request 2000, the com.tencent.mm hand-off and the
 * Facebook login under request 64206 are each covered. Each test checks the started intents and
 * the signed-in account or access token left behind.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.start();
        // getNextStartedActivity removes what it returns, so looping until null empties the queue
        // and later started() calls see only intents the test caused.
        while (started() != null) {
            // drop what the start opened
        }
    }

    private List<String> logins() {
        return host.callbacks("onThirdAccountLogin");
    }

    private Intent started() {
        return shadowOf(host.activity()).getNextStartedActivity();
    }

    @Test
    public void silentSignInGivesPlayerOfSignedInAccountOrNobody() {
        host.exec("AppActivity.silentSignIn()");
        host.exec("AppActivity.bindAccount(\"googlePlay\")");
        // In these result commands -1 is Activity.RESULT_OK and 0 is RESULT_CANCELED.
        host.exec("result 2000 -1 account=someone@example.com");
        host.exec("AppActivity.silentSignIn()");
        List<String> logins = logins();
        // Before any sign-in the silent attempt reports the empty login. Afterwards it reports the
        // same g-plus-20-digit player that the bind produced.
        assertEquals(";", logins.get(0));
        assertTrue(logins.get(1), logins.get(1).matches("g\\d{20};googlePlay"));
        assertEquals(logins.get(1), logins.get(2));
    }

    // dealActivityResultByGooglePlay's null, failed and successful results
    @Test
    public void bindAccountResultGivesPlayerOrEmptyLogin() {
        host.exec("AppActivity.bindAccount(\"googlePlay\")");
        assertEquals("com.google.android.gms.auth.SIGN_IN", started().getAction());
        host.exec("result 2000 0");
        // After the cancelled result, a null intent and an empty intent each add one more empty
        // login, three in all, and leave no account signed in.
        AppActivity.accountHelper.dealActivityResultByGooglePlay(null);
        AppActivity.accountHelper.dealActivityResultByGooglePlay(new Intent());
        host.idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(host.activity()));
        host.exec("AppActivity.bindAccount(\"googlePlay\")");
        host.exec("result 2000 -1 account=a@example.com");
        List<String> logins = logins();
        assertEquals(Arrays.asList(";", ";", ";"), logins.subList(0, 3));
        assertTrue(logins.get(3).matches("g\\d{20};googlePlay"));
        assertEquals("a@example.com", GoogleSignIn.getLastSignedInAccount(host.activity()).getEmail());
    }

    @Test
    public void unbindAccountSignsOut() {
        host.exec("AppActivity.bindAccount(\"googlePlay\")");
        host.exec("result 2000 -1 account=someone@example.com");
        // Unbinding reports an empty player with the account type, and the following silent
        // sign-in finds nobody.
        host.exec("AppActivity.unbindAccount(\"googlePlay\")");
        host.exec("AppActivity.silentSignIn()");
        List<String> logins = logins();
        assertEquals(Arrays.asList(";googlePlay", ";"), logins.subList(1, 3));
    }

    // onSignInSuccessByGooglePlay: a fresh sign-in whose player lookup fails reports an empty login,
    // the same account reused from the cache is signed out
    @Test
    public void cachedAccountWithoutPlayerIsSignedOut() {
        host.exec("AppActivity.bindAccount(\"googlePlay\")");
        // For an account with no game profile, the bind reports the empty login. The later silent
        // sign-in reuses the cached account, reports ";googlePlay" and leaves nobody signed in.
        host.exec("result 2000 -1 account=no-games-profile");
        host.exec("AppActivity.silentSignIn()");
        assertEquals(Arrays.asList(";", ";googlePlay"), logins());
        assertNull(GoogleSignIn.getLastSignedInAccount(host.activity()));
    }

    @Test
    public void weChatJobsGoToInstalledWeChat() {
        assertEquals("false", host.exec("AppActivity.isWXAppInstalled()"));
        host.exec("AppActivity.bindWeChatAccount(\"weChat\")");
        host.exec("AppActivity.openWeChatInfo()");
        // Without com.tencent.mm installed, neither call starts anything.
        assertNull(started());
        host.exec("install com.tencent.mm");
        assertEquals("true", host.exec("AppActivity.isWXAppInstalled()"));
        host.exec("AppActivity.bindWeChatAccount(\"weChat\")");
        Intent auth = started();
        assertEquals("com.tencent.mm", auth.getPackage());
        // The auth request goes to that package with scope snsapi_userinfo, and unbinding starts
        // nothing.
        assertEquals("snsapi_userinfo", auth.getStringExtra("scope"));
        host.exec("AppActivity.openWeChatInfo()");
        assertEquals("com.tencent.mm", started().getPackage());
        host.exec("AppActivity.unbindWeChatAccount(\"weChat\")");
        assertNull(started());
    }

    // The Facebook callbacks: success without token, cancel and error report nothing
    @Test
    public void facebookLoginResults() {
        // Cancel, OK with nothing, OK with only an id token, then OK with a user id: only the last
        // produces a login.
        for (String result : new String[] {"0", "-1", "-1 authentication_token=id-token", "-1 user_id=1001"}) {
            host.exec("AppActivity.bindFacebookAccount(\"facebook\")");
            assertEquals("com.facebook.LOGIN", started().getAction());
            assertTrue(logins().isEmpty());
            host.exec("result 64206 " + result);
        }
        assertEquals(Arrays.asList("1001;facebook"), logins());
        host.exec("AppActivity.unbindFacebookAccount()");
        assertEquals(";facebook", logins().get(1));
        // Unbinding reports the empty login with the type and clears the current access token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void getUserIdByTokenAnswersIssuedTokensOnly() {
        host.exec("AppActivity.bindFacebookAccount(\"facebook\")");
        host.exec("result 64206 -1 user_id=2002 access_token=EAAtoken2002");
        // Only a token issued by the login maps back to its user id; an unknown token gives an
        // empty string.
        assertEquals("2002", host.exec("AppActivity.getUserIdByToken(\"EAAtoken2002\")"));
        assertEquals("", host.exec("AppActivity.getUserIdByToken(\"EAAunknown\")"));
    }
}
