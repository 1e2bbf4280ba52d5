// Stand-in for the ksoap2 library's SoapSerializationEnvelope, which no registry here serves: writes and reads SoapObjects.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** When true the child elements take the namespace of their parent, otherwise they have none. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		SoapObject body = (SoapObject) bodyOut;
		writer.setPrefix("n0", body.namespace);
		writeObject(writer, body);
	}

	private void writeObject(XmlSerializer writer, SoapObject object) throws IOException {
		writer.startTag(object.namespace, object.name);
		String childNamespace = dotNet ? object.namespace : "";
		for (int i = 0; i < object.names.size(); i++) {
			Object value = object.values.get(i);
			if (value instanceof SoapObject) {
				writeObject(writer, (SoapObject) value);
			} else {
				writer.startTag(childNamespace, object.names.get(i));
				if (value != null) {
					writer.text(value.toString());
				}
				writer.endTag(childNamespace, object.names.get(i));
			}
		}
		writer.endTag(object.namespace, object.name);
	}

	@Override
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = readElement(parser, true);
	}

	private static Object readElement(XmlPullParser parser, boolean asObject) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		boolean children = false;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				object.addProperty(name, readElement(parser, false));
				children = true;
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		// Text-only children come back here as plain Strings, whereas ksoap2 returns a
		// SoapPrimitive for them; attributes such as xsi:type are not read.
		return asObject || children ? object : text.toString();
	}
}
