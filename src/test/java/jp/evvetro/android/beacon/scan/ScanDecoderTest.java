/*
 * Builds beacon advertisement records by hand and checks how ScanDecoder reads them: the clear
 * beacon key, an AES/CTR body that opens only with the contact's hashkey, and an iBeacon record
 * split into UUID, major and minor. The PP record is encrypted here with the cipher settings the
 * decoder must use, so the two have to change together.
 */
package jp.evvetro.android.beacon.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.evvetro.android.data.entity.Contact;

@RunWith(RobolectricTestRunner.class)
public class ScanDecoderTest {

    /**
     * Six-byte beacon key; it sits in clear in the record and, padded with zeros to 16 bytes, is
     * also the CTR counter block.
     */
    private static final byte[] KEY = {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
    private static final String HASHKEY = "5F4DCC3B5AA765D61D8327DEB882CF99";

    // A PP beacon record of ppbeacon_list's beacon: key in clear, body opened only with its hashkey.
    @Test
    public void ppRecordGivesKeyAndBatteryOnlyWithTheRightHashkey() throws Exception {
        byte[] body = new byte[14];
        System.arraycopy(KEY, 0, body, 0, 6);
        // The byte after the key is the value extractRssi later reads back as 85.
        body[6] = 85;
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(HASHKEY), "AES"), new IvParameterSpec(Arrays.copyOf(KEY, 16)));
        byte[] record = new byte[31];
        // Spaces are stripped because hex() reads fixed pairs; the 22 digits fill the 11 header
        // bytes, the clear key follows at offset 11 and the 14 cipher bytes at offset 17, exactly
        // 31 bytes.
        System.arraycopy(hex("0201060303 0F18 17160F18".replace(" ", "")), 0, record, 0, 11);
        System.arraycopy(KEY, 0, record, 11, 6);
        System.arraycopy(cipher.doFinal(body), 0, record, 17, 14);
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("A1B2C3D4E5F6", ScanDecoder.beaconKey(record));
        byte[] packet = Arrays.copyOfRange(record, 11, 31);
        assertArrayEquals(KEY, ScanDecoder.decrypt(packet));
        // decrypt must leave the packet it was given unchanged.
        assertArrayEquals(Arrays.copyOfRange(record, 11, 31), packet);
        Contact contact = new Contact();
        contact.setZip(HASHKEY);
        assertEquals(85, ScanDecoder.extractRssi(ScanDecoder.decryptPayload(context, record, contact)));
        contact.setZip("00000000000000000000000000000000");
        assertNull(ScanDecoder.decryptPayload(context, record, contact));
        assertTrue(ScanDecoder.splitFields(record).isEmpty());
    }

    // An iBeacon record splits into the UUID, major and minor that beacon_list stores.
    @Test
    public void iBeaconRecordSplitsIntoUuidMajorMinor() {
        byte[] record = hex("0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E00001000AC5");
        assertEquals(Arrays.asList("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "1", "10"), ScanDecoder.splitFields(record));
    }

    /**
     * Two digits per byte: an odd length drops the last digit, and non-hex text throws
     * NumberFormatException.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return b;
    }
}
