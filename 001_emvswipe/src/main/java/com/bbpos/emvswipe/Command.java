/*
 * Lays out one command as a frame and holds its data. The constructor keeps the caller's array,
 * while copy clones it so the copy has its own.
 */
package com.bbpos.emvswipe;

import java.util.Arrays;

/**
 * A command frame: command, sub-command, the data's length (two bytes, big-endian), the data,
 * then the check.
 */
final class Command extends Packet {
    private final byte[] data;

    protected Command(byte command, byte subCommand, byte[] data) {
        super(command, subCommand);
        this.data = data;
    }

    protected final byte[] getData() {
        return this.data;
    }

    @Override
    protected final Packet copy() {
        return new Command(this.getCommand(), this.getSubCommand(), this.data.clone());
    }

    @Override
    protected final byte[] encode() {
        byte[] frame = new byte[this.data.length + 5];
        frame[0] = this.getCommand();
        frame[1] = this.getSubCommand();
        frame[2] = (byte) (this.data.length >> 8);
        frame[3] = (byte) this.data.length;
        System.arraycopy(this.data, 0, frame, 4, this.data.length);
        // The check is the XOR of every earlier byte. Command 0x21 with data {0x0E} encodes as 21
        // 00 00 01 0E 2E, since 0x21 ^ 0x01 ^ 0x0E = 0x2E.
        frame[frame.length - 1] = Crc.calculate(Arrays.copyOf(frame, frame.length - 1));
        return frame;
    }
}
