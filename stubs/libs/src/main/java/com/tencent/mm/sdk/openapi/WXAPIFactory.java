// Stand-in for the old WeChat SDK's WXAPIFactory: billing, so requests are accepted and nothing is paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
    private static volatile BaseReq lastSent;

    private WXAPIFactory() {
    }

    /** For tests only: the last request an IWXAPI was handed, or null. */
    public static BaseReq lastSentForTests() {
        return lastSent;
    }

    /** Does not touch the context (callers create it in a field initialiser). */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Only records the request; the SDK's sendReq passes it to the WeChat app.
                lastSent = req;
                return true;
            }
        };
    }
}
