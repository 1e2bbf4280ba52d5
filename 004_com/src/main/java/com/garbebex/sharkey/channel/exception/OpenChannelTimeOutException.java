/*
 * Checked exception for a channel that fails to open in time, with an optional message for the
 * cause.
 */
package com.garbebex.sharkey.channel.exception;

public class OpenChannelTimeOutException extends Exception {

	private static final long serialVersionUID = 2540743407476633122L;

	public OpenChannelTimeOutException() {
		super();
	}

	public OpenChannelTimeOutException(String message) {
		super(message);
	}
}
