// Stand-in for the WeChat SDK's SendAuth: the authorisation request and its scope.
package com.tencent.mm.opensdk.modelmsg;

public final class SendAuth {
    public static class Req {
        public String scope;

        @Override
        public String toString() {
            return "SendAuth.Req{scope=" + scope + "}";
        }
    }
}
