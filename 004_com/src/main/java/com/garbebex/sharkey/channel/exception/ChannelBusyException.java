/*
 * Checked exception for a channel that is busy, with an optional message; callers must catch or
 * declare it.
 */
package com.garbebex.sharkey.channel.exception;

public class ChannelBusyException extends Exception{

    private static final long serialVersionUID = -4172621655478934865L;
    public ChannelBusyException() {
        super();
    }
    public ChannelBusyException(String message) {
        super(message);
    }
}
