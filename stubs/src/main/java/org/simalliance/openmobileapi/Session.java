// Stand-in for an Open Mobile API session with a secure element.
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.SimCard;

public class Session {

    private final SimCard card;
    private final List<Channel> channels = new ArrayList<>();

    Session(SimCard card) {
        this.card = card;
    }

    /** The applet's AID is taken as present on the simulated card. */
    public Channel openBasicChannel(byte[] aid) throws IOException {
        if (aid == null || aid.length < 5 || aid.length > 16) {
            throw new IllegalArgumentException("AID length");
        }
        Channel channel = new Channel(card);
        channels.add(channel);
        return channel;
    }

    /** Closes every channel of this session. */
    public void close() {
        for (Channel c : channels) {
            c.close();
        }
        channels.clear();
    }
}
