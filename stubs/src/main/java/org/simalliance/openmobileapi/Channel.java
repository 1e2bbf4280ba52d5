// Stand-in for an Open Mobile API logical channel: APDUs go to the simulated card.
package org.simalliance.openmobileapi;

import java.io.IOException;

import stubs.SimCard;

public class Channel {

    private final SimCard card;
    private boolean closed;

    Channel(SimCard card) {
        this.card = card;
    }

    public byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IllegalStateException("channel is closed");
        }
        return card.transmit(command);
    }

    public void close() {
        closed = true;
    }
}
