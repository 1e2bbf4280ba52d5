// Stand-in for the kobjects library's Base64 (part of ksoap2), which no registry here serves.
package org.kobjects.base64;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Skips line breaks and other characters outside the alphabet. */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
