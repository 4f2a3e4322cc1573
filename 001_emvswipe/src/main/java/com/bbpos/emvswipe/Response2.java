/*
 * A short reply packet holding only a command and a sub-command, encoded by
 * ByteUtil.encodeResponse and copied into a new instance.
 */
package com.bbpos.emvswipe;

final class Response2 extends Packet {
    protected Response2(byte command, byte subCommand) {
        super(command, subCommand);
    }

    @Override
    protected final byte[] encode() {
        return ByteUtil.encodeResponse(this.getCommand(), this.getSubCommand());
    }

    @Override
    protected final Packet copy() {
        return new Response2(this.getCommand(), this.getSubCommand());
    }
}
