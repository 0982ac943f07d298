/*
 * Links a player account from Google Play Games or WeChat and reports the outcome to the
 * JavaScript side of a Cocos2d-x game. Google Play sign-in is tried silently first, or through the
 * sign-in activity whose result is handed to dealActivityResultByGooglePlay. A signed-in account
 * is used to load the player, and each Google Play outcome ends in toConnectAccount. WeChat
 * methods share one lazily created api instance. Results reach JavaScript on the GL thread as one
 * "id;type" string, with an empty id meaning no account.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AccountHelper {

  /**
   * Passed to startActivityForResult when the Google Play sign-in screen is opened.
   */
  public final static int RequestCode = 2000;

  public final static String Account_GooglePlay = "googlePlay";
  public final static String Account_WeChat = "weChat";
  public final static String Account_Facebook = "facebook";

  private static final String TAG = "AccountHelper";

  private Context context;
  private Activity activity;
  private GoogleSignInOptions gso;

  /**
   * Set by whichever sign-in path succeeds; onSignInSuccessByGooglePlay reads it, so it must be
   * assigned before that call.
   */
  private GoogleSignInAccount signInAccount = null;
  private Player player = null;

  public AccountHelper(Context context, Activity activity) {
    this.context = context;
    this.activity = activity;
    gso = GoogleSignInOptions.g;
  }

  /**
   * If the stored account passes the check against the options, it is reused and treated as a
   * silent sign-in. Otherwise a silent sign-in task starts: success continues as a non-silent
   * sign-in, and failure reports an empty account as ";".
   */
  public void signInSilentlyByGooglePlay() {
    GoogleSignInAccount account = GoogleSignIn.a(context);
    if (GoogleSignIn.a(account, gso.b()))
    {
      Log.d(TAG,"already signed in");
      signInAccount = account;
      onSignInSuccessByGooglePlay(true);
    }
    else
    {
      Log.d(TAG,"have not signed in before");
      GoogleSignInClient signInClient = GoogleSignIn.a(context, gso);
      signInClient.b().a(activity, new OnCompleteListener<GoogleSignInAccount>() {

        @Override
        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
          if (task.b())
          {
            Log.d(TAG,"player has silent signed in");
            signInAccount = task.d();
            onSignInSuccessByGooglePlay(false);
          }
          else
          {
            Log.d(TAG,"player need manuel to sign in " + ((ApiException)task.e()).getStatusCode());
            toConnectAccount("", "");
          }
        }
      });
    }
  }

  /**
   * The sign-in screen's result is expected back through dealActivityResultByGooglePlay, which
   * finishes this path.
   */
  public void signInIntentByGooglePlay() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        GoogleSignInClient signInClient = GoogleSignIn.a(activity, gso);
        Intent signInIntent = signInClient.a();
        activity.startActivityForResult(signInIntent, RequestCode);
      }
    });
  }

  /**
   * A completed sign-out reports ";googlePlay", an empty id with the Google Play type, while a
   * failed one reports ";".
   */
  public void signOutByGooglePlay() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        GoogleSignInClient signInClient = GoogleSignIn.a(activity, gso);
        signInClient.c().a(activity, new OnCompleteListener<Void>() {

          @Override
          public void onComplete(@NonNull Task<Void> task) {
            if (task.b())
            {
              Log.d(TAG,"google play sign out succeed");
              toConnectAccount("", Account_GooglePlay);
            }
            else {
              Log.d(TAG,"google play sign out failed");;
              toConnectAccount("", "");
            }
          }
        });
      }
    });
  }

  /**
   * Reads the sign-in result from the returned Intent; a null or failed result reports ";", while
   * success stores the account and continues as a non-silent sign-in.
   */
  public void dealActivityResultByGooglePlay(Intent data)
  {
    GoogleSignInResult result = Auth.h.a(data);

    if (result == null)
    {
      Log.d(TAG,"player sign in error\uff0cno result ");
      toConnectAccount("", "");
    }
    else
    {
      if (result.b())
      {
        Log.d(TAG,"player signed in succeed");
        signInAccount = result.a();
        onSignInSuccessByGooglePlay(false);
      }
      else
      {
        Log.d(TAG,"player sign in error msg: " + result.getStatus().getStatusMessage() + "  statusId: " +  result.getStatus().getStatusCode());
        toConnectAccount("", "");
      }
    }
  }

  /**
   * Passes the window's decor view to a Games client, then loads the player and reports player.a()
   * with the Google Play type, for example "<id>;googlePlay". If loading fails after a silent
   * sign-in, it signs out, which reports ";googlePlay" or ";"; after an interactive sign-in it
   * reports ";".
   */
  private void onSignInSuccessByGooglePlay(boolean isSilentSignIn)
  {
    Games.a(context, signInAccount)
            .a(activity.getWindow().getDecorView());

    PlayersClient playersClient = Games.a(activity, signInAccount);
    playersClient.a().a(activity, new OnCompleteListener<Player>(){
      @Override
      public void onComplete(@NonNull Task<Player> task) {
        if (task.b()) {
          Log.d(TAG, "player client get success");
          player = task.d();
          Log.d(TAG, "player info: " + player.a() + " " + player.b());
          toConnectAccount(player.a(), Account_GooglePlay);
        }
        else
        {
          Log.d(TAG, "player client get failed");
          if (isSilentSignIn) {
            signOutByGooglePlay();
          }
          else
          {
            toConnectAccount("", "");
          }
        }
      }
    });
  }

  /**
   * Creates a new api, registers the app id, and registers it again whenever the refresh broadcast
   * arrives; unlike initWeChatApi, it replaces any existing api.
   */
  public void regToWx() {
    api = WXAPIFactory.createWXAPI(AppActivity.getContext(), WeChat_APP_ID, true);

    Log.d(TAG, "regToWx api = " + api);

    api.registerApp(WeChat_APP_ID);

    AppActivity.getContext().registerReceiver(new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        // re-register the app to wechat
        api.registerApp(WeChat_APP_ID);
      }
    }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
  }

  /**
   * Makes sure api exists, then sends an auth request with the userinfo scope, all on the UI
   * thread.
   */
  public void signInWeChat() {

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        initWeChatApi();
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
        Log.d(TAG, "signInWeChat req = " + req);
      }
    });

  }

  public void signOutWeChat() {

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        initWeChatApi();
      }
    });

  }

  /**
   * Makes sure api exists, then opens the WeChat app on the UI thread.
   */
  public void openWeChat() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        initWeChatApi();
        api.openWXApp();
      }
    });
  }

  /**
   * Shared WeChat handle, created by regToWx or lazily by initWeChatApi, and used by every WeChat
   * method.
   */
  public IWXAPI api = null;

  /**
   * Switches to the GL thread before calling into JavaScript and joins both parts with ';', so
   * ("", "googlePlay") becomes ";googlePlay" and ("", "") becomes ";".
   */
  public void toConnectAccount(final String accountId, final String accountType)
  {
    Log.d(TAG, "to connect account");
    Cocos2dxHelper.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        AppActivity.InfoToJs("onThirdAccountLogin", accountId + ";" + accountType);
      }
    });
  }

  private void toDisconnectAccount(String accountType)
  {

  }

  /**
   * Creates api only while it is still null, so repeated calls reuse one instance.
   */
  public void initWeChatApi()
  {
    if (api == null) {
      api = WXAPIFactory.createWXAPI(AppActivity.getContext(), WeChat_APP_ID, true);
    }
  }

  public final static String WeChat_APP_ID = "WECHAT_APP_ID";
}
