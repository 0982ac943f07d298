// Stand-in for the Facebook SDK's AccessToken: tokens issued by login, the current one, and the
// user each issued token belongs to (what the graph "me" lookup answers).
package com.facebook;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccessToken {
    private static final Map<String, AccessToken> issued = new ConcurrentHashMap<>();
    private static volatile AccessToken current;

    private final String token;
    private final String userId;

    private AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken issue(String token, String userId) {
        AccessToken t = new AccessToken(token != null ? token : "EAA" + UUID.randomUUID().toString().replace("-", ""), userId);
        issued.put(t.token, t);
        return t;
    }

    public static AccessToken forToken(String token) {
        return token == null ? null : issued.get(token);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + userId + "}";
    }
}
