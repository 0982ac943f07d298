// Stand-in for the Facebook SDK's FacebookSdk: it initialises itself with the app (G() = isInitialized).
package com.facebook;

public final class FacebookSdk {
    public static boolean G() {
        return true;
    }
}
