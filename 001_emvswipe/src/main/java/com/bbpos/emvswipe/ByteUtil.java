package com.bbpos.emvswipe;

import java.util.Arrays;

/**
 * Hex strings for logs and callbacks, and the response frames sent to the reader.
 */
final class ByteUtil {
    private ByteUtil() {
    }

    /** Two upper-case hex digits a byte, with nothing between them. */
    static String toHexString(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(toHexString(b));
        }
        return hex.toString();
    }

    static String toHexString(byte b) {
        return String.format("%02X", b & 255);
    }

    /** A response frame: 0xF1, the command it answers, its status, then the check. */
    static byte[] encodeResponse(byte command, byte subCommand) {
        byte[] frame = {(byte) 241, command, subCommand, 0};
        frame[3] = Crc.calculate(Arrays.copyOf(frame, 3));
        return frame;
    }
}
