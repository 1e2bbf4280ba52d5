// Stand-in for an Open Mobile API reader (a secure element slot on a device).
package org.simalliance.openmobileapi;

import java.io.IOException;

import stubs.SimCard;

public class Reader {

    private final String name;
    private final SimCard card;

    Reader(String name, SimCard card) {
        this.name = name;
        this.card = card;
    }

    public String getName() {
        return name;
    }

    public Session openSession() throws IOException {
        return new Session(card);
    }
}
