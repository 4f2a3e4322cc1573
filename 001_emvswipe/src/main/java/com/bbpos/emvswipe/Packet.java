/*
 * Base for protocol packets with a command byte and a sub-command that can be changed; subclasses
 * supply encode for the wire bytes and copy, which clone calls in place of Object.clone.
 */
package com.bbpos.emvswipe;

abstract class Packet {
    private byte command;
    private byte subCommand;

    protected Packet(byte command, byte subCommand) {
        this.command = command;
        this.subCommand = subCommand;
    }

    protected final byte getCommand() {
        return this.command;
    }

    protected final byte getSubCommand() {
        return this.subCommand;
    }

    protected final void setSubCommand(byte subCommand) {
        this.subCommand = subCommand;
    }

    protected abstract Packet copy();

    protected abstract byte[] encode();

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
}
