package fr.norvodor.sdk.utils.core;

import java.nio.charset.StandardCharsets;

/**
 * Byte array conversions for logs and tag IDs.
 */
public final class CpcBytes {

    private CpcBytes() {
    }

    /**
     * Hex dump of the whole array, e.g. "01 A2 FF".
     */
    public static String byteArrayToString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * The first length bytes read as ASCII text; bytes above 0x7F become U+FFFD.
     */
    public static String byteArrayToAsciiString(byte[] data, int length) {
        return new String(data, 0, length, StandardCharsets.US_ASCII);
    }
}
