// Stand-in for the ksoap2 library's SoapEnvelope, which no registry here serves: a SOAP 1.1 envelope.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The element sent in the Body. */
	public Object bodyOut;
	/** The first element of the Body read back. */
	public Object bodyIn;

	/** Only VER11 is written. */
	public SoapEnvelope(int version) {
	}

	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Header");
		writer.endTag(ENV, "Header");
		writer.startTag(ENV, "Body");
		writeBody(writer);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
	}

	/** Reads Envelope and Body, then hands the Body's first element to parseBody. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (parser.getName().equals("Header")) {
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		parser.nextTag();
		if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
			throw new IOException("SOAP fault: " + faultString(parser));
		}
		parseBody(parser);
	}

	protected void writeBody(XmlSerializer writer) throws IOException {
		throw new IOException("no body writer");
	}

	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		skip(parser);
	}

	private static String faultString(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = "";
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() == XmlPullParser.START_TAG && "faultstring".equals(parser.getName())) {
				text = parser.nextText();
			}
		}
		return text;
	}

	protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
		}
	}
}
