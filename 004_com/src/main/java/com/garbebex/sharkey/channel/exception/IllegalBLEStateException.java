/*
 * Checked exception for a Bluetooth LE state that does not allow the operation, with an optional
 * message.
 */
package com.garbebex.sharkey.channel.exception;

public class IllegalBLEStateException extends Exception{
	
	private static final long serialVersionUID = -5781517626724174322L;

	public IllegalBLEStateException() {
		super();
	}

	public IllegalBLEStateException(String message) {
		super(message);
	}

}
