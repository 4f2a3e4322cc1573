package com.bbpos.emvswipe;

/**
 * The one-byte check that ends every frame: the XOR of the bytes it covers.
 */
final class Crc {
    private Crc() {
    }

    static byte calculate(byte[] data) {
        byte check = 0;
        for (byte b : data) {
            check ^= b;
        }
        return check;
    }
}
