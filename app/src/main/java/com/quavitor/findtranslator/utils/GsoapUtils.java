/*
 * Makes one SOAP 1.2 remote call with ksoap2 to the endpoint and namespace held in string
 * resources. The call is built from matching key and value lists and returns the method's "Result"
 * property as a string, or null on any failure. A SocketException is retried for up to three
 * attempts in total. An HTTP error, any other exception, or a SOAP fault in the response ends the
 * call at once with null.
 */
package com.quavitor.findtranslator.utils;

import android.content.Context;
import android.util.Log;

import com.quavitor.findtranslator.R;

import java.net.SocketException;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GsoapUtils {
    private static final String TAG = "GsoapUtils";

    private GsoapUtils() {
        // cannot be instantialed
        throw new UnsupportedOperationException("cannot be instantialed");
    }

    /**
     * 访问服务端
     * @param context 相关视图的上下文
     * @param method    方法名
     * @param key   属性域
     * @param value 对应属性域的值
     * @return  成功返回服务端返回值，否则返回null
     */
    public static String call(Context context, String method, String[] key, List<Object> value) {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);

        //定义http请求客户端，并指定请求的webservice地址
        HttpTransportSE transport = new HttpTransportSE(context.getString(R.string.soap_endpoint));

        // The SOAP action is the namespace with the method name appended directly.
        String soapAction = context.getString(R.string.soap_namespace) + method;
        SoapObject rpc = new SoapObject(context.getString(R.string.soap_namespace), method);
        // Turns on ksoap2's .NET-compatibility mode for how the request is serialized.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        // Pairs key[i] with value.get(i), so value must hold at least key.length items or get
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < key.length; i++) {
            rpc.addProperty(key[i], value.get(i));
        }
        L.i(TAG,rpc.toString());
        transport.debug = true;

        int count = 1;
        boolean enableCall = true;
        while(enableCall) {
            //访问 WebService
            try {
                transport.call(soapAction, envelope);
                enableCall = false;
            } catch (HttpResponseException e) {
                Log.e(TAG, "callGsoap " + method + " HttpResponseException.");
                e.printStackTrace();
                return null;
            } catch (SocketException e) {
                Log.e(TAG, "callGsoap " + method + " SocketException. Count=" + count);
                e.printStackTrace();
                // 网络异常时最多尝试3次
                if (++count <= 3) {
                    enableCall = true;
                } else {
                    return null;
                }
            }catch (Exception e) {
                Log.e(TAG, "callGsoap " + method + " Exception.");
                e.printStackTrace();
                return null;
            }
        }

        if (envelope.bodyIn instanceof SoapFault) {
            String errorString = ((SoapFault) envelope.bodyIn).faultstring;
            Log.e(TAG, "callGsoap " + method + " " + errorString);
            return null;
        }
        else {
            SoapObject response = (SoapObject) envelope.bodyIn;
            // Reads the property named method plus "Result", e.g. GetUser gives GetUserResult, and
            // returns its string form.
            return response.getProperty(method + "Result").toString();
        }
    }


}
