// Stand-in for the transit card itself (a device): one simulated e-purse card that every link's stand-in sits in front of.
package stubs;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimCard {

    /** The load key that the card shares with the recharge server (MAC1, MAC2, TAC). */
    private static final byte[] LOAD_KEY = "load-key".getBytes();
    private static final byte[] SELECT_DDF1 = hex("00A4000002DDF1");
    private static final byte[] SELECT_ADF3 = hex("00A4000002ADF3");
    private static final int MAX_RECORDS = 12;

    private static SimCard card = new SimCard("5100000012345678", 1000);

    private final String cardNo;
    private int balance;
    private int loadCounter;
    private String selected = "";
    private final List<byte[]> records = new ArrayList<>();
    private byte[] pendingLoad;
    private final List<String> log = new ArrayList<>();
    private int partSize;
    private byte[] rest;

    public SimCard(String cardNo, int balanceFen) {
        this.cardNo = cardNo;
        this.balance = balanceFen;
    }

    /** The card every stand-in reaches. */
    public static synchronized SimCard get() {
        return card;
    }

    /** Puts a new card in place of the old one. */
    public static synchronized SimCard reset(String cardNo, int balanceFen) {
        card = new SimCard(cardNo, balanceFen);
        return card;
    }

    public String getCardNo() {
        return cardNo;
    }

    public synchronized int getBalance() {
        return balance;
    }

    /** Commands the card has answered, in hex, oldest first. */
    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /** Writes a transaction record: type 0x02 load, 0x06 purchase; time is yyyyMMddHHmmss. */
    public synchronized void addRecord(int type, int amountFen, String time) {
        byte[] r = new byte[23];
        put(r, 0, loadCounter, 2);
        put(r, 5, amountFen, 4);
        r[9] = (byte) type;
        System.arraycopy(hex("000000000001"), 0, r, 10, 6);
        System.arraycopy(hex(time), 0, r, 16, 7);
        records.add(0, r);
        while (records.size() > MAX_RECORDS) {
            records.remove(records.size() - 1);
        }
    }

    /**
     * From now on a reply with data comes in parts of up to size bytes: first 61xx, then one part per GET RESPONSE
     * (00 C0 00 00 xx), each ending 61xx while more is left. 0, the default, gives each reply whole.
     */
    public synchronized void answerInParts(int size) {
        partSize = size;
    }

    public synchronized byte[] transmit(byte[] apdu) {
        byte[] reply;
        if (rest != null && apdu != null && apdu.length == 5 && apdu[1] == (byte) 0xC0) {
            reply = Arrays.copyOf(rest, Math.min(partSize, rest.length - 2));
            rest = Arrays.copyOfRange(rest, reply.length, rest.length);
        } else {
            reply = new byte[0];
            rest = answer(apdu);
        }
        if (partSize > 0 && rest.length > 2) {
            reply = concat(reply, sw(0x6100 | Math.min(partSize, rest.length - 2)));
        } else {
            reply = concat(reply, rest);
            rest = null;
        }
        log.add(toHex(apdu));
        return reply;
    }

    private byte[] answer(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        if (Arrays.equals(apdu, SELECT_DDF1)) {
            selected = "DDF1";
            return sw(0x9000);
        }
        if (Arrays.equals(apdu, SELECT_ADF3)) {
            selected = "ADF3";
            return sw(0x9000);
        }
        int ins = ((apdu[0] & 0xff) << 8) | (apdu[1] & 0xff);
        switch (ins) {
        case 0x00A4:
            return sw(0x6A82);
        case 0x00B0:
            return (apdu[2] & 0xff) == 0x95 ? ok(hex(cardNo)) : sw(0x6A82);
        case 0x805C:
            return "ADF3".equals(selected) ? ok(int4(balance)) : sw(0x6985);
        case 0x00B2:
            return readRecord(apdu[2] & 0xff, apdu[3] & 0xff);
        case 0x8050:
            return initializeForLoad(apdu);
        case 0x8052:
            return creditForLoad(apdu);
        default:
            return sw(0x6D00);
        }
    }

    private byte[] readRecord(int number, int p2) {
        if (!"ADF3".equals(selected)) {
            return sw(0x6985);
        }
        if (number == 0x18 && p2 == 0x40) {
            // card information record: issuer data, card type and the three discount levels
            return ok(hex("00000001000A141E"));
        }
        if (p2 != 0xC4 || number < 1 || number > records.size()) {
            return sw(0x6A83);
        }
        return ok(records.get(number - 1));
    }

    /** 80 50 00 02 0B | 01 | amount(4) | terminal(6) | 10 */
    private byte[] initializeForLoad(byte[] apdu) {
        if (!"ADF3".equals(selected) || apdu.length < 16) {
            return sw(0x6700);
        }
        int amount = getInt(apdu, 6);
        byte[] terminal = Arrays.copyOfRange(apdu, 10, 16);
        byte[] random = int4((int) (System.nanoTime() ^ cardNo.hashCode()));
        byte[] counter = int2(loadCounter);
        byte[] mac1 = mac(concat(random, counter, int4(balance), int4(amount), new byte[] { 2 }, terminal));
        pendingLoad = concat(random, counter, int4(amount), terminal);
        return ok(concat(int4(balance), counter, new byte[] { 1, 0 }, random, mac1));
    }

    /** 80 52 00 00 0B | date(4) | time(3) | MAC2(4) | 04 */
    private byte[] creditForLoad(byte[] apdu) {
        if (pendingLoad == null || apdu.length < 16) {
            return sw(0x6985);
        }
        byte[] dateTime = Arrays.copyOfRange(apdu, 5, 12);
        byte[] mac2 = Arrays.copyOfRange(apdu, 12, 16);
        byte[] load = pendingLoad;
        pendingLoad = null;
        if (!Arrays.equals(mac2, mac2(load, dateTime))) {
            return sw(0x9302);
        }
        int amount = getInt(load, 6);
        balance += amount;
        loadCounter++;
        addRecord(2, amount, toHex(dateTime));
        return ok(mac(concat(int4(balance), load, dateTime)));
    }

    /**
     * MAC2 over what INITIALIZE FOR LOAD answered and the load's date and time: the server's side of the
     * load. load = random(4) counter(2) amount(4) terminal(6).
     */
    public static byte[] mac2(byte[] load, byte[] dateTime) {
        return mac(concat(load, new byte[] { 2 }, dateTime));
    }

    /** MAC1 as the card computes it, for the server to check. */
    public static byte[] mac1(byte[] random, byte[] counter, int oldBalance, int amount, byte[] terminal) {
        return mac(concat(random, counter, int4(oldBalance), int4(amount), new byte[] { 2 }, terminal));
    }

    private static byte[] mac(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(LOAD_KEY);
            return Arrays.copyOf(md.digest(data), 4);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ok(byte[] data) {
        return concat(data, sw(0x9000));
    }

    private static byte[] sw(int sw) {
        return int2(sw);
    }

    private static byte[] int2(int v) {
        return new byte[] { (byte) (v >> 8), (byte) v };
    }

    private static byte[] int4(int v) {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    private static void put(byte[] b, int off, int v, int len) {
        for (int i = len - 1; i >= 0; i--, v >>= 8) {
            b[off + i] = (byte) v;
        }
    }

    private static int getInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int off = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, off, p.length);
            off += p.length;
        }
        return out;
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
