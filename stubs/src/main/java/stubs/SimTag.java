// Stand-in for a tapped transit card (a device): an NFC tag whose IsoDep answers from the simulated card (Robolectric puts IsoDepShadow in place of IsoDep).
package stubs;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

public class SimTag {

    /** A tag of the simulated card, as the reader hands it to the foreground activity. */
    public static Tag create() {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x20);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] { 0x04, 0x00 });
        byte[] uid = SimCard.hex(SimCard.get().getCardNo().substring(8));
        return Tag.createMockTag(uid, new int[] { TagTechnology.ISO_DEP, TagTechnology.NFC_A },
                new Bundle[] { new Bundle(), nfcA }, 0);
    }

    @Implements(IsoDep.class)
    public static class IsoDepShadow extends ShadowIsoDep {
        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws IOException {
            if (!isConnected()) {
                throw new IllegalStateException("Call connect() first!");
            }
            return SimCard.get().transmit(data);
        }
    }
}
