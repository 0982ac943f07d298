/*
 * Bridges Google Play Games sign-in and WeChat login to the game's script layer. The Google flow
 * first reuses a cached account or tries a silent sign-in; signInIntentByGooglePlay starts the
 * interactive screen, and the host activity must pass its result Intent to
 * dealActivityResultByGooglePlay. Every successful Google path ends in
 * onSignInSuccessByGooglePlay, which looks up the current player. Every outcome is reported
 * through toConnectAccount. The WeChat methods share the api field, creating it lazily before
 * sending an auth request or opening the app.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AccountHelper {

    private static final String TAG = "AccountHelper";
    private Context context;
    private Activity activity;

    public final static String Account_WeChat = "weChat";
    public final static String Account_GooglePlay = "googlePlay";
    public final static String Account_Facebook = "facebook";
    public final static String Account_QQ = "qq";

    /**
     * Request code passed with the sign-in activity; the host's onActivityResult should match it
     * before forwarding the Intent to dealActivityResultByGooglePlay.
     */
    public final static int RequestCode = 2000;
    public final static String WeChat_APP_ID = "WECHAT_APP_ID";

    /**
     * Shared WeChat handle, set by regToWx or lazily by initWeChatApi; each method that uses it
     * calls initWeChatApi first so it is non-null.
     */
    public IWXAPI api = null;

    private GoogleSignInOptions gso;
    private GoogleSignInAccount signInAccount = null;
    private Player player = null;

    public AccountHelper(Context c, Activity a) {
        context = c;
        activity = a;
        // These games options give the scopes checked in hasPermissions, and every
        // GoogleSignInClient here is built with them.
        gso = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
    }

    // 谷歌登录
    public void signInSilentlyByGooglePlay()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // A cached account that already grants the games scopes is reused without a sign-in call;
        // passing true marks this path, so a failed player lookup signs out instead of reporting
        // failure.
        if (GoogleSignIn.hasPermissions(account,gso.getScopeArray())) {
            // 已经登录过了
            LogUtil.d(TAG,"already signed in");
            // 连接到google play
            signInAccount = account;
            onSignInSuccessByGooglePlay(true);
        } else {
            // 还没登陆
            LogUtil.d(TAG,"have not signed in before");

            GoogleSignInClient signInClient = null;
            try {
                signInClient = GoogleSignIn.getClient(context, gso);
                // The listener is bound to the activity, so the callback runs on the main thread
                // and is dropped if the activity stops first.
                signInClient.silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            // 登录账号成功
                            LogUtil.d(TAG,"player has silent signed in");
                            signInAccount = task.getResult();
                            onSignInSuccessByGooglePlay(false);
                        } else {
                            // 需要用户操作来登录
                            LogUtil.d(TAG,"player need manuel to sign in " + ((ApiException)task.getException()).getStatusCode());
                            // Silent failure launches no UI here; the script side receives ";", an
                            // empty account and an empty type.
                            toConnectAccount("","");
                        }
                    }
                });
            } catch (Exception e) {
                // An exception here is only logged, so the script side gets no callback in this
                // case.
                LogUtil.e(TAG,"silentSignIn err: " + e);
            }
        }
    }

    public void signInIntentByGooglePlay()
    {
        // Posted to the UI thread so the sign-in activity is started from the main thread,
        // whatever thread calls this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleSignInClient client = GoogleSignIn.getClient(activity, gso);
                    // 获取google登陆界面
                    Intent signInIntent = client.getSignInIntent();
                    activity.startActivityForResult(signInIntent, RequestCode);
                } catch (Exception e) {
                    LogUtil.e(TAG,"signInIntentByGooglePlay err: " + e);
                    toConnectAccount("", "");
                }
            }
        });
    }

    public void dealActivityResultByGooglePlay(Intent intent)
    {
        // A null result means the Intent carried no sign-in result; like a failed result it is
        // reported as ";".
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
        if (result == null) {
            LogUtil.d(TAG,"player sign in error，no result ");
            toConnectAccount("","");
        } else if (result.isSuccess()) {
            // 登录成功获取玩家数据
            signInAccount = result.getSignInAccount();
            LogUtil.d(TAG,"player signed in succeed");
            onSignInSuccessByGooglePlay(false);
        } else {
            LogUtil.d(TAG,"player sign in error msg: " + result.getStatus().getStatusMessage() + "  statusId: " + result.getStatus().getStatusCode());
            toConnectAccount("","");
        }
    }

    /**
     * dynamicPopup is true only for a reused cached account; on a failed player lookup that
     * account is signed out rather than reported as failed directly.
     */
    private void onSignInSuccessByGooglePlay(boolean dynamicPopup)
    {
        // 登陆google play 成功
        GamesClient gamesClient = Games.getGamesClient(context,signInAccount);
        // Lets Play Games popups attach to this activity's window.
        gamesClient.setViewForPopups(activity.getWindow().getDecorView());

        // PlayersClient
        Games.getPlayersClient(activity,signInAccount).getCurrentPlayer().addOnCompleteListener(activity, new OnCompleteListener<Player>() {
            @Override
            public void onComplete(@NonNull Task<Player> task) {
                if (task.isSuccessful()) {
                    LogUtil.d(TAG,"player client get success");
                    player = task.getResult();
                    LogUtil.d(TAG,"player info: " + player.getPlayerId() + " " + player.getDisplayName());
                    // Sends "playerId;googlePlay" to the script side.
                    toConnectAccount(player.getPlayerId(),Account_GooglePlay);
                } else {
                    LogUtil.d(TAG,"player client get failed");
                    if (dynamicPopup) {
                        signOutByGooglePlay();
                    } else {
                        toConnectAccount("", "");
                    }
                }
            }
        });
    }

    public void signOutByGooglePlay()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleSignInClient signInClient = GoogleSignIn.getClient(activity,gso);
                    signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                LogUtil.d(TAG,"google play sign out succeed");
                                // Sign-out success is reported as ";googlePlay", an empty account
                                // with a type, which sets it apart from the bare ";" used for
                                // failures.
                                toConnectAccount("","googlePlay");
                            } else {
                                LogUtil.d(TAG,"google play sign out failed");
                                toConnectAccount("","");
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtil.e(TAG,"signOutByGooglePlay err: " + e);
                }
            }
        });
    }

    // 微信登录
    // 注册到微信应用平台
    public void regToWx() {

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(Utils.appActivity, WeChat_APP_ID, true);
        LogUtil.d(TAG,"regToWx api = " + api);
        // 将该app注册到微信
        api.registerApp(WeChat_APP_ID);
        // Registers the app again whenever WeChat broadcasts its refresh action.
        Utils.appActivity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                api.registerApp(WeChat_APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    private void toDisconnectAccount(String accountType)
    {
    }

    public void signInWeChat()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initWeChatApi();
                SendAuth.Req req = new SendAuth.Req();
                // snsapi_userinfo asks WeChat for user-info authorization; the response is not
                // handled in this class.
                req.scope = "snsapi_userinfo";
                api.sendReq(req);
                LogUtil.d(TAG, "signInWeChat req = " + req);
            }
        });
    }

    public void signOutWeChat()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initWeChatApi();
            }
        });
    }

    public void openWeChat()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initWeChatApi();
                api.openWXApp();
            }
        });
    }

    public void initWeChatApi()
    {
        // Unlike regToWx, this only creates the handle and does not call registerApp.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(Utils.appActivity, WeChat_APP_ID, true);
        }
    }

    public void toConnectAccount(String account, String type)
    {
        LogUtil.d(TAG,"to connect account");
        // Payload is account and type joined by ";", for example "abc123;googlePlay"; two empty
        // strings give ";".
        Utils.InfoToJs("onThirdAccountLogin", account + ";"  + type);
    }
}
