/*
 * Posts a URL-encoded form with cellphone and code to the sms_url resource. The connection blocks
 * the calling thread, and Android rejects network I/O on the main thread. Encoding errors reach
 * the caller, while network errors end in a log line.
 */
package com.quavitor.findtranslator.utils;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 短信验证码发送：向设置 sms_url 以表单 POST 手机号和验证码。
 */
public class HttpPost {
    private static final String TAG = "HttpPost";
    /**
     * Used for both connect and read timeouts, in milliseconds.
     */
    private static final int TIMEOUT = 10000;

    private HttpPost() {
    }

    /** 网络失败只记日志 */
    public static void sendSMS(String cellphone, String code) throws UnsupportedEncodingException {
        // Encoding runs before the try, so its checked exception goes to the caller; URLEncoder
        // throws on a null cellphone or code.
        String body = "cellphone=" + URLEncoder.encode(cellphone, "UTF-8")
                + "&code=" + URLEncoder.encode(code, "UTF-8");
        HttpURLConnection conn = null;
        try {
            URL url = new URL(App.getInstance().getString(R.string.sms_url));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Reading the response code completes the exchange; the status is only logged, so a
            // 4xx or 5xx reply returns normally.
            L.i(TAG, "sendSMS response code " + conn.getResponseCode());
        } catch (IOException e) {
            L.e(TAG, "sendSMS failed: " + e.getMessage());
        } finally {
            if (conn != null) {
                // Runs on both paths; the output stream is closed only when the write succeeded.
                conn.disconnect();
            }
        }
    }
}
