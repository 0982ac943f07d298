/*
 * Wraps Facebook login for one activity and reports results to the JS side through Utils.InfoToJs.
 * The constructor creates a callback manager and registers a login callback with LoginManager. The
 * activity must forward its onActivityResult calls to handleOnActivityResult so the manager can
 * hand login results to that callback. On success the callback sends "userId;facebook" to JS.
 * signInFacebook starts a login asking for public_profile, and signOutFacebook sends ";facebook"
 * to JS.
 */
package com.cocos.game.service.myfacebook;

import android.app.Activity;
import android.content.Intent;

import com.cocos.game.LogUtil;
import com.cocos.game.Utils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.b0_2;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Facebook Helper
 */
public class MyFacebookHelper {
    private static final String TAG = "MyFacebookHelper";

    /**
     * Activity that signInFacebook passes to the login request.
     */
    private Activity appActivity;

    // 记录回调
    private CallbackManager _fbCallback = null;

    /**
     * The callback manager is always created, but the login callback is registered only when the
     * FacebookSdk.G() check passes; otherwise only an error is logged.
     */
    public MyFacebookHelper(Activity activity){
        // 记录
        this.appActivity = activity;

        // 创建回调
        _fbCallback = CallbackManager.Factory.create();

        if (FacebookSdk.G()) {
            // 设置登录回调
            LoginManager.getInstance().registerCallback(_fbCallback, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginData) {
                    LogUtil.d(TAG, "FacebookCallback onSuccess = " + loginData);
                    // When the result's accessor returns null, nothing is sent to JS.
                    if (loginData.a() == null) {
                        return;
                    }
                    // The user id comes from the static current access token, not from loginData.
                    Utils.InfoToJs("onThirdAccountLogin", AccessToken.getCurrentAccessToken().getUserId() + ";" + "facebook");
                    LogUtil.d(TAG, "FacebookCallback onSuccess getUserId = " + AccessToken.getCurrentAccessToken().getUserId());
                    // 不输出令牌内容
                    LogUtil.d(TAG, "FacebookCallback onSuccess getToken = ***");
                }

                @Override
                public void onCancel() {
                    LogUtil.d(TAG, "FacebookCallback onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    LogUtil.d(TAG, "FacebookCallback onError = " + error);
                }
            });
        }else {
            LogUtil.e(TAG,"Facebook not init, MyFacebookHelper()");
        }
    }

    /**
     * Returns the "id" field of the JSON object that b0_2.f builds from the token. Any exception,
     * including a missing "id" key, is logged and yields an empty string, so callers must treat ""
     * as failure.
     */
    public String getUserIdByToken(String token) {
        try {
            JSONObject json = b0_2.f(token);
            String userId = json.getString("id");
            LogUtil.d(TAG, "FacebookCallback userId = " + userId);
            return userId;
        } catch(Exception e) {
            LogUtil.d(TAG, "FacebookCallback error = " + e);
            return "";
        }
    }

    // 通过 Activity onActivityResult 方法来调用, 处理回调
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data){
        LogUtil.d(TAG, "handleOnActivityResult requestCode: " + requestCode);
        // Set in the constructor, so this is only null if the constructor did not finish.
        if (_fbCallback != null){
            try {
                _fbCallback.onActivityResult(requestCode,resultCode,data);
            }catch (Exception e){
                LogUtil.e(TAG, "handleOnActivityResult err: " + e);
            }
        }
    }

    public void signInFacebook() {
        if (FacebookSdk.G()) {
            LoginManager.getInstance().t(appActivity, Arrays.asList("public_profile"));
        }else {
            LogUtil.e(TAG,"Facebook not init, signInFacebook");
        }
    }

    public void signOutFacebook() {
        if (FacebookSdk.G()) {
            // 退出登录
            LoginManager.getInstance().logOut();
        }else {
            LogUtil.e(TAG,"Facebook not init, signOutFacebook");
        }
        LogUtil.d(TAG, "signOutFacebook");
        // Runs even when logOut was skipped, so JS always receives an empty user id followed by
        // ";facebook".
        Utils.InfoToJs("onThirdAccountLogin", ";" + "facebook");
    }

}
