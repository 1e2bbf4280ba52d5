package com.evvonix.rechargelibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evvonix.connectfactorylibrary.ConnectFactoryImpl;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.cylalix.julinklib.ConnectJulinkFactoryImpl;
import cn.com.cylalix.slmlib.BleManager;
import cn.com.cylalix.slmlib.CardManager;
import cn.com.cylalix.slmlib.entities.ServicePropEntity;
import cn.evmelio.connectfactory.ConnectTLinkFactoryImpl;
import cn.evmelio.connectfactory.UartService;
import stubs.SimCard;

@RunWith(RobolectricTestRunner.class)
public class BandLinksTest {

    private static final String MAC = "C0:11:22:33:44:55";
    private Activity activity;

    @Before
    public void setUp() {
        // BleService and UartService are created and bound as Android does it
        System.setProperty("robolectric.bindRealServices", "true");
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void julinkReadsCardOverBleService() {
        SimCard.reset("5100000011112222", 2345);
        ServicePropEntity se = BleManager.getInstance().getSeChara();
        new GattBand(MAC, se.getSrv(), se.getWri(), se.getRead(), julinkBand());
        readsCard(ConnectJulinkFactoryImpl.getInstance(activity.getApplicationContext()), "5100000011112222", 2345);
    }

    @Test
    public void tlinkReadsCardOverUartService() {
        SimCard.reset("5100000033334444", 678);
        new GattBand(MAC, UartService.RX_SERVICE_UUID.toString(), UartService.RX_CHAR_UUID.toString(),
                UartService.TX_CHAR_UUID.toString(), tlinkBand());
        readsCard(ConnectTLinkFactoryImpl.getInstance(activity), "5100000033334444", 678);
    }

    private void readsCard(ConnectFactoryImpl link, String cardNo, int balance) {
        AtomicReference<Boolean> connected = new AtomicReference<>();
        link.connection(activity, MAC, (state, mac) -> connected.set(state));
        await(connected);
        assertTrue(connected.get());
        assertTrue((boolean) link.getConnectState());
        assertTrue((boolean) link.powerOn());
        link.transmit(SimCard.hex("00A4000002DDF1"));
        assertEquals(cardNo + "9000", SimCard.toHex(link.transmit(SimCard.hex("00B0950808"))));
        link.transmit(SimCard.hex("00A4000002ADF3"));
        assertEquals(String.format("%08x9000", balance), SimCard.toHex(link.transmit(SimCard.hex("805C000204"))));
        assertTrue((boolean) link.powerOff());
    }

    static void await(AtomicReference<?> result) {
        for (int i = 0; i < 1500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** The Julink band: CardManager's frames in, the card's answers framed back. */
    static UnaryOperator<byte[]> julinkBand() {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        return packet -> {
            in.write(packet, 0, packet.length);
            byte[] f = in.toByteArray();
            int len = f.length < 3 ? Integer.MAX_VALUE : ((f[1] & 0xff) << 8) | (f[2] & 0xff);
            if (f.length < 3 + len) {
                return null;
            }
            in.reset();
            byte[] payload = Arrays.copyOfRange(f, 3, 3 + len);
            return CardManager.frame(0x80 | f[0], f[0] == CardManager.CMD_SE_DATA ? SimCard.get().transmit(payload) : payload);
        };
    }

    /**
     * The TLink band's UART: a 20-byte packet opens a long command (@NEXT, then @ACK per packet until
     * @END); the answer goes out 20 bytes per packet, the next on @NEXT, then @END.
     */
    static UnaryOperator<byte[]> tlinkBand() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        List<byte[]> answer = new ArrayList<>();
        return packet -> {
            String text = new String(packet);
            if (text.equals("@NEXT") && command.size() == 0) {
                return answer.isEmpty() ? "@END".getBytes() : answer.remove(0);
            }
            if (!text.equals("@END")) {
                command.write(packet, 0, packet.length);
                if (packet.length == 20 || command.size() > packet.length) {
                    return command.size() == packet.length ? "@NEXT".getBytes() : "@ACK".getBytes();
                }
            }
            byte[] c = command.toByteArray();
            command.reset();
            byte[] r = Arrays.equals(c, SimCard.hex("00FF010003")) ? SimCard.hex("404F4E9000")
                    : Arrays.equals(c, SimCard.hex("00FF000104")) ? SimCard.hex("404F46469000") : SimCard.get().transmit(c);
            answer.clear();
            for (int i = 0; i < r.length; i += 20) {
                answer.add(Arrays.copyOfRange(r, i, Math.min(r.length, i + 20)));
            }
            return answer.remove(0);
        };
    }
}
