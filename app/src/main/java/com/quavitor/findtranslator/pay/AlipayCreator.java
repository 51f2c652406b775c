/*
 * Builds the payment order string and signs it with the merchant RSA private key kept in string
 * resources. getOrderInfo, sign and getSignType each produce one piece of a payment request.
 * getOrderInfo and sign read settings through App.getInstance(), so the application object must
 * already exist.
 */
package com.quavitor.findtranslator.pay;

import android.util.Base64;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 支付宝订单信息和签名；商户设置见 settings_pay.xml
 */
public class AlipayCreator {

    /**
     * Private constructor; only the static helpers are used.
     */
    private AlipayCreator() {
    }

    /**
     * 订单信息，各值用双引号括起，以 & 连接
     */
    public static String getOrderInfo(String subject, String body, String price, String outTradeNo, String notifyUrl) {
        App app = App.getInstance();
        // Each value is appended between double quotes exactly as given, with no escaping or URL
        // encoding, so callers must pass the text as it should appear.
        StringBuilder orderInfo = new StringBuilder();
        orderInfo.append("partner=\"").append(app.getString(R.string.alipay_partner)).append("\"");
        orderInfo.append("&seller_id=\"").append(app.getString(R.string.alipay_seller)).append("\"");
        orderInfo.append("&out_trade_no=\"").append(outTradeNo).append("\"");
        orderInfo.append("&subject=\"").append(subject).append("\"");
        orderInfo.append("&body=\"").append(body).append("\"");
        orderInfo.append("&total_fee=\"").append(price).append("\"");
        orderInfo.append("&notify_url=\"").append(notifyUrl).append("\"");
        // The last four pairs are the same for every order; only the first seven vary.
        orderInfo.append("&service=\"mobile.securitypay.pay\"");
        orderInfo.append("&payment_type=\"1\"");
        orderInfo.append("&_input_charset=\"utf-8\"");
        orderInfo.append("&it_b_pay=\"30m\"");
        return orderInfo.toString();
    }

    /**
     * 用商户私钥以 SHA1withRSA 签名，返回 Base64 文本；失败时返回空串
     */
    public static String sign(String content) {
        try {
            // The resource holds a Base64 PKCS#8 key; Base64.DEFAULT also accepts line breaks
            // inside it.
            byte[] key = Base64.decode(App.getInstance().getString(R.string.alipay_rsa_private), Base64.DEFAULT);
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(privateKey);
            // The UTF-8 bytes of content are signed, so the order text must reach the server byte
            // for byte; NO_WRAP keeps the Base64 signature on one line.
            signature.update(content.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as an unreadable key or a missing algorithm, is only printed, and
            // the method falls through to return "".
            e.printStackTrace();
        }
        return "";
    }

    public static String getSignType() {
        // Already formatted as a key="value" pair, matching the pairs getOrderInfo builds.
        return "sign_type=\"RSA\"";
    }
}
