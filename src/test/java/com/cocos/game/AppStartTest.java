/*
 * Starts the app under Robolectric through AppHost and checks its startup state and the script
 * bridge. The first test looks at the launched activity, the application object and the static
 * helpers it fills. The second clears the bridge's log of evaluated scripts and sends a callback
 * through exec. It then compares the generated script text with the value the host records under
 * that callback name.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cocos.game.service.admediator.admob.MyApplication;
import com.cocos.lib.CocosJavascriptJavaBridge;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    // The launcher activity opens with the splash over the game view and every helper set up.
    @Test
    public void activityStartsWithSplashAndHelpers() {
        AppHost host = AppHost.start();
        AppActivity activity = host.activity();
        assertFalse(activity.isFinishing());
        assertSame(activity, Utils.appActivity);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNotNull(MyApplication.appOpenManager);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash is expected as the last child of the content frame, so it is drawn above the
        // game view.
        View splash = content.getChildAt(content.getChildCount() - 1);
        assertTrue(splash instanceof ImageView);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertNotNull(AppActivity.phoneState);
        assertNotNull(AppActivity.accountHelper);
        // The Facebook helper exists only once AppInitService has run.
        host.exec("AppActivity.bindFacebookAccount(\"facebook\")");
        // A pending start-for-result is the visible sign that the bind call reached a live helper.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    // A callback's value reaches the script as one intact string literal.
    @Test
    public void callbackValueIsEscapedForTheScript() {
        AppHost host = AppHost.start();
        // The bridge log is static and outlives a test, so it is cleared to make index 0 this
        // call's script.
        CocosJavascriptJavaBridge.evaluated.clear();
        host.exec("AppActivity.InfoToJs(\"onOpenUrl\", \"a\\\"b\\\\c\\nd'e\")");
        // Double quotes, backslashes and the newline are escaped, and so is the single quote, so
        // the value stays one literal inside the double-quoted script call.
        assertEquals("window.AndroidNativeCallBack && window.AndroidNativeCallBack.InfoToJs(\"onOpenUrl\",\"a\\\"b\\\\c\\nd\\'e\")",
                CocosJavascriptJavaBridge.evaluated.get(0));
        // The host decodes it back to the exact original text.
        assertEquals("a\"b\\c\nd'e", host.callbacks("onOpenUrl").get(0));
    }
}
