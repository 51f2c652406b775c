// Stand-in for ksoap2's SoapEnvelope: the SOAP 1.2 envelope around the outgoing and the incoming body.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
    public static final int VER12 = 120;
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** The reply: a SoapFault or the body's first element. */
    public Object bodyIn;
    /** The request body. */
    public Object bodyOut;

    /** Only SOAP 1.2 is written and read, whatever the version. */
    public SoapEnvelope(int version) {
    }

    /** The whole request document. */
    public String write() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<env:Envelope xmlns:env=\"").append(ENV2003).append("\" xmlns:i=\"").append(XSI).append("\"><env:Body>");
        writeBody(sb);
        sb.append("</env:Body></env:Envelope>");
        return sb.toString();
    }

    protected abstract void writeBody(StringBuilder sb);

    /** Reads a reply envelope into bodyIn; a parser with namespace processing on is expected. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV2003, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
            // Header elements are read past and dropped, whereas ksoap2 keeps them in headerIn.
            readText(parser);
        }
        parser.require(XmlPullParser.START_TAG, ENV2003, "Body");
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, null);
        if (ENV2003.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            bodyIn = readFault(parser);
        } else {
            bodyIn = readBody(parser);
        }
    }

    /** Reads the body element the parser stands on. */
    protected abstract Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException;

    private static SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = null;
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if (text == null && "Text".equals(parser.getName())) {
                    text = readText(parser);
                } else {
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        // Only the first element named Text, at any depth, is kept; for SOAP 1.2, ksoap2 builds a
        // SoapFault12 that holds the code, reason and detail.
        return new SoapFault(text);
    }

    /** The text inside the element the parser stands on; leaves the parser on its end tag. */
    protected static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.TEXT:
                    sb.append(parser.getText());
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("unexpected end of document");
                default:
                    break;
            }
        }
        return sb.toString();
    }
}
