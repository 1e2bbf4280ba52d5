// Stand-in for the ksoap2 library's SoapObject, which no registry here serves: an element with named properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String namespace;
	final String name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	/** A child element: a SoapObject if it has elements of its own, otherwise its text. */
	public Object getProperty(int index) {
		return values.get(index);
	}
}
