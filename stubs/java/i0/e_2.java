// Stand-in for Firebase's app (FirebaseApp, obfuscated as i0.e_2): one default app per Android application;
// l(context) lists the initialised apps, r(context) initialises the default one from the application context.
package i0;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class e_2 {
    private static volatile e_2 defaultApp;
    private final Context context;

    private e_2(Context context) {
        this.context = context;
    }

    public static List<e_2> l(Context context) {
        e_2 app = defaultApp;
        return app != null && app.context == context.getApplicationContext() ? Collections.singletonList(app) : Collections.emptyList();
    }

    public static synchronized e_2 r(Context context) {
        Context appContext = context.getApplicationContext();
        if (defaultApp == null || defaultApp.context != appContext) {
            defaultApp = new e_2(appContext);
            Log.i("FirebaseApp", "default app initialised for " + appContext.getPackageName());
        }
        return defaultApp;
    }

    public static e_2 getInstance() {
        e_2 app = defaultApp;
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call r(Context) first.");
        }
        return app;
    }

    public Context getApplicationContext() {
        return context;
    }
}
