/*
 * Decodes raw BLE scan records for beacon detection. For PP beacons, beaconKey reads the clear key
 * at a fixed offset so the stored beacon can be looked up. decryptPayload then decrypts the body
 * with that beacon's hashkey and checks the result, and extractRssi reads a byte from the plain
 * body. splitFields instead walks the record's length-prefixed structures to find iBeacon data.
 * The object holds no state, so calls are independent.
 */
package jp.evvetro.android.beacon.scan

import android.content.Context
import jp.evvetro.android.data.entity.Contact
import jp.evvetro.android.util.HexUtil
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Reads the advertisement records handed to BeaconDetection.
 *
 * A PP beacon record is `02 01 06` (flags), `03 03 0F 18` (service 0x180F) and `17 16 0F 18`
 * (service data of 0x180F), followed by a 20-byte packet at offset 11:
 * - bytes 0..5: the beacon key, in clear. It is the `beaconkey` of ppbeacon_list (hex), so the
 *   stored beacon can be found before anything is decrypted, and ppbeaconauth finds the beacon
 *   whose key begins the packet.
 * - bytes 6..19: the body, AES-128/CTR with the beacon's `hashkey` (32 hex digits) as key and the
 *   beacon key followed by ten zero bytes as counter block. The plain body holds the beacon key
 *   again (bytes 0..5), which shows that the hashkey fits, and the battery level in percent
 *   (byte 6); the rest is reserved.
 *
 * Any other record is read as an iBeacon: manufacturer data `4C 00 02 15`, then UUID (16 bytes),
 * major and minor (2 bytes each, big-endian).
 */
object ScanDecoder {

    /**
     * The offset of 11 is the total length of the three fixed structures before the packet: 3 + 4
     * + 4 bytes.
     */
    private const val PACKET_OFFSET = 11
    private const val PACKET_LENGTH = 20
    private const val KEY_LENGTH = 6
    private const val BATTERY_INDEX = 6

    /**
     * The part of a packet readable without the beacon's hashkey: its beacon key. The packet
     * itself is left as it is, since ppbeaconauth takes it still encrypted.
     */
    @JvmStatic
    fun decrypt(packet: ByteArray): ByteArray = packet.copyOfRange(0, KEY_LENGTH)

    /** The beacon key of a PP beacon record as upper-case hex, as ppbeacon_list gives it. */
    @JvmStatic
    fun beaconKey(scanRecord: ByteArray): String =
        HexUtil.toHexString(decrypt(packet(scanRecord))).uppercase(Locale.ROOT)

    /**
     * The plain body of a PP beacon record, decrypted with the contact's hashkey (zip). Null when
     * the decrypted body does not carry the record's beacon key, i.e. the hashkey does not fit.
     */
    @JvmStatic
    fun decryptPayload(context: Context, scanRecord: ByteArray, contact: Contact): ByteArray? {
        val packet = packet(scanRecord)
        val key = decrypt(packet)
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        // A 32-digit hashkey gives 16 bytes, which is an AES-128 key. key.copyOf(16) pads the
        // 6-byte beacon key with ten zero bytes to form the counter block.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(hexToBytes(contact.zip), "AES"), IvParameterSpec(key.copyOf(16)))
        // Only the 14 bytes at packet positions 6 to 19 are decrypted. CTR mode uses no padding,
        // so the output is also 14 bytes.
        val body = cipher.doFinal(packet, KEY_LENGTH, PACKET_LENGTH - KEY_LENGTH)
        // A wrong hashkey yields a body whose first six bytes differ from the clear key, so the
        // method returns null instead of returning garbage.
        return if (body.copyOf(KEY_LENGTH).contentEquals(key)) body else null
    }

    /** The battery level (0..100) of a body from decryptPayload. */
    @JvmStatic
    fun extractRssi(decrypted: ByteArray): Int = decrypted[BATTERY_INDEX].toInt() and 0xFF

    /**
     * UUID (upper case, with dashes), major and minor (decimal) of an iBeacon record, as the
     * beacon list stores them. Empty when the record holds no iBeacon data.
     */
    @JvmStatic
    fun splitFields(scanRecord: ByteArray): List<String> {
        var i = 0
        // Each AD structure is a length byte followed by that many bytes, the first being the
        // type. The walk stops at a zero length, at a length byte of 0x80 or above (negative as a
        // signed Byte), or when fewer than two bytes remain.
        while (i + 1 < scanRecord.size && scanRecord[i] > 0) {
            val length = scanRecord[i].toInt()
            val start = i + 2
            // Only a type 0xFF structure with at least 25 bytes after its type, starting with the
            // four-byte prefix from the header, is accepted. The check start + 25 <= size keeps
            // every read below within bounds.
            if (scanRecord[i + 1] == 0xFF.toByte() && length >= 26 && start + 25 <= scanRecord.size &&
                scanRecord[start] == 0x4C.toByte() && scanRecord[start + 1] == 0.toByte() &&
                scanRecord[start + 2] == 2.toByte() && scanRecord[start + 3] == 0x15.toByte()
            ) {
                // The 16 UUID bytes become 32 hex digits, which are split 8-4-4-4-12 to form the
                // dashed form.
                val hex = HexUtil.toHexString(scanRecord.copyOfRange(start + 4, start + 20)).uppercase(Locale.ROOT)
                return listOf(
                    listOf(hex.substring(0, 8), hex.substring(8, 12), hex.substring(12, 16), hex.substring(16, 20), hex.substring(20)).joinToString("-"),
                    uint16(scanRecord, start + 20).toString(),
                    uint16(scanRecord, start + 22).toString()
                )
            }
            // The index skips the length byte plus the length. For example, with 02 01 06 first, i
            // goes from 0 to 3, which is the next length byte.
            i += length + 1
        }
        return emptyList()
    }

    /**
     * This needs a record of at least 31 bytes; a shorter one makes copyOfRange throw
     * IndexOutOfBoundsException.
     */
    private fun packet(scanRecord: ByteArray): ByteArray =
        scanRecord.copyOfRange(PACKET_OFFSET, PACKET_OFFSET + PACKET_LENGTH)

    /**
     * The value is big-endian, so bytes 0x01 and 0x02 give 258. Masking with 0xFF keeps bytes
     * above 0x7F from turning negative.
     */
    private fun uint16(bytes: ByteArray, index: Int): Int =
        ((bytes[index].toInt() and 0xFF) shl 8) or (bytes[index + 1].toInt() and 0xFF)

    /**
     * Each pair of hex digits becomes one byte, and a non-hex digit makes toInt(16) throw
     * NumberFormatException.
     */
    private fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
