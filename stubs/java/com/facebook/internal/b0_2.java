// Stand-in for the Facebook SDK's internal utility b0_2: f(token) is the graph "me" lookup,
// answering {"id": userId} for a token that login issued.
package com.facebook.internal;

import com.facebook.AccessToken;
import com.facebook.FacebookException;

import org.json.JSONObject;

public final class b0_2 {
    public static JSONObject f(String token) throws Exception {
        AccessToken accessToken = AccessToken.forToken(token);
        if (accessToken == null) {
            throw new FacebookException("Invalid OAuth access token");
        }
        return new JSONObject().put("id", accessToken.getUserId());
    }
}
