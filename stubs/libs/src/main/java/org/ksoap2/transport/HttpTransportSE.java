// Stand-in for ksoap2's HttpTransportSE: POSTs a SOAP 1.2 envelope with HttpURLConnection and parses the reply.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpTransportSE {
    private static final int TIMEOUT = 20000;

    private final String url;
    /** Kept for the callers; nothing is recorded. */
    public boolean debug;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Sends the envelope's body and puts the reply into its bodyIn. A fault (HTTP 500 with a Fault)
     * lands in bodyIn as a SoapFault; any other HTTP error throws an IOException.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        envelope.bodyIn = null;
        byte[] request = envelope.write().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                parse(envelope, connection.getInputStream());
            } else {
                InputStream error = connection.getErrorStream();
                if (status == HttpURLConnection.HTTP_INTERNAL_ERROR && error != null) {
                    try {
                        parse(envelope, error);
                    } catch (XmlPullParserException e) {
                        envelope.bodyIn = null;
                    }
                }
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    envelope.bodyIn = null;
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void parse(SoapEnvelope envelope, InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(in, "UTF-8");
            envelope.parse(parser);
        } finally {
            in.close();
        }
    }
}
