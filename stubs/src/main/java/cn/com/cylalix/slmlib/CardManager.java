// Stand-in for the Julink band library's card framing (type 205, outside code that cannot be had): its own frame, [command][length: 2 bytes][payload]; the band answers with command | 0x80.
package cn.com.cylalix.slmlib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.com.cylalix.slmlib.listeners.ICardListener;

public class CardManager {

    /** Power the band's secure element (card) on (payload 01) or off (00); answered with the state. */
    public static final int CMD_SE_POWER = 0x01;
    /** One APDU for the card; answered with its R-APDU. */
    public static final int CMD_SE_DATA = 0x02;
    /** Show an amount on the band's display; answered with 00. */
    public static final int CMD_SHOW_BALANCE = 0x03;

    private static CardManager instance;
    private final List<ICardListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized CardManager getInstance() {
        if (instance == null) {
            instance = new CardManager();
        }
        return instance;
    }

    public void addListener(ICardListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public byte[] setSePower(boolean on) {
        return frame(CMD_SE_POWER, new byte[] { (byte) (on ? 1 : 0) });
    }

    public byte[] sendSeData(byte[] apdu) {
        return frame(CMD_SE_DATA, apdu);
    }

    /** Amount in fen, then the lines of other text; no amount shows only the text. */
    public byte[] showBalance(boolean hasAmount, int money, List<byte[]> otherInfo) {
        int len = 5;
        if (otherInfo != null) {
            for (byte[] line : otherInfo) {
                len += 1 + line.length;
            }
        }
        byte[] payload = new byte[len];
        payload[0] = (byte) (hasAmount ? 1 : 0);
        for (int i = 0; i < 4; i++) {
            payload[1 + i] = (byte) (money >> (24 - 8 * i));
        }
        int off = 5;
        if (otherInfo != null) {
            for (byte[] line : otherInfo) {
                payload[off++] = (byte) line.length;
                System.arraycopy(line, 0, payload, off, line.length);
                off += line.length;
            }
        }
        return frame(CMD_SHOW_BALANCE, payload);
    }

    public static byte[] frame(int command, byte[] payload) {
        byte[] out = new byte[3 + payload.length];
        out[0] = (byte) command;
        out[1] = (byte) (payload.length >> 8);
        out[2] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 3, payload.length);
        return out;
    }

    /** Hands one whole answer frame from the band to the listeners. */
    void onFrame(int command, byte[] payload) {
        for (ICardListener listener : listeners) {
            switch (command) {
            case 0x80 | CMD_SE_POWER:
                listener.onCardStatusChange(payload.length > 0 && payload[0] == 1);
                break;
            case 0x80 | CMD_SE_DATA:
                listener.onCardRespData(CMD_SE_DATA, payload);
                break;
            default:
                listener.onCardRespData(command & 0x7F, payload);
                break;
            }
        }
    }
}
