// Stand-in for ksoap2's SoapSerializationEnvelope: writes the outgoing SoapObject, reads the reply into a SoapObject.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** The request is always written the .NET way (document style, method namespace as default). */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        SoapObject rpc = (SoapObject) bodyOut;
        sb.append('<').append(rpc.name).append(" xmlns=\"").append(escape(rpc.namespace)).append("\">");
        for (int i = 0; i < rpc.keys.size(); i++) {
            String key = rpc.keys.get(i);
            Object value = rpc.values.get(i);
            if (value == null) {
                sb.append('<').append(key).append(" i:nil=\"true\"/>");
            } else {
                sb.append('<').append(key).append('>').append(escape(String.valueOf(value)))
                        .append("</").append(key).append('>');
            }
        }
        sb.append("</").append(rpc.name).append('>');
    }

    /** A SoapObject named after the element, one text property per child element. */
    @Override
    protected Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject result = new SoapObject(parser.getNamespace(), parser.getName());
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String key = parser.getName();
            result.addProperty(key, readText(parser));
        }
        return result;
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
