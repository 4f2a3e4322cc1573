/*
 * Holds the bit-writing and frame-buffering half of a Manchester decoder set to 4000 baud at 44100
 * Hz. Bits are written most significant first into one of two 2048-byte buffers, and the Idle,
 * Preamble and Data states decide where a frame begins and ends. Going from Data to Idle swaps the
 * buffers, so the finished one becomes completedBuffer, and sets frameReady; readFrame copies from
 * completedBuffer and clears the flag. Entering Preamble clears frameReady and rewinds the write
 * position.
 */
package com.bbpos.emvswipe;

final class ManchesterDecoder2 {
    enum ManchesterState {
        UCap_ManchesterState_Idle,
        UCap_ManchesterState_Preamble,
        UCap_ManchesterState_Data
    }

    private int baudRate;
    private byte[] buffer0;
    private byte[] buffer1;
    private byte[] completedBuffer;
    private int count = 0;

    private byte[] currentBuffer;
    private int sampleRate;

    private byte bitMask;
    private int byteIndex;
    boolean frameReady;
    double samplesPerBit;
    ManchesterState state;

    public ManchesterDecoder2() {
        this.sampleRate = 44100;
        this.baudRate = 4000;
        // 44100 / 4000 gives 11.025 samples per bit.
        this.samplesPerBit = (double) this.sampleRate / this.baudRate;
        this.reset();
    }

    final void reset() {
        this.state = ManchesterState.UCap_ManchesterState_Idle;
        this.buffer0 = new byte[2048];
        this.buffer1 = new byte[2048];
        this.currentBuffer = this.buffer0;
        this.completedBuffer = null;
        this.byteIndex = 0;
        this.bitMask = ((byte) 128);
        this.frameReady = false;
    }

    final void writeBit(byte bit) {
        // Values other than 0 or 1 leave the byte unchanged but still move to the next bit.
        if (bit == 0) {
            this.currentBuffer[this.byteIndex] = (byte) (this.currentBuffer[this.byteIndex] & ~this.bitMask);
        } else if (bit == 1) {
            this.currentBuffer[this.byteIndex] = (byte) (this.currentBuffer[this.byteIndex] | this.bitMask);
        }

        // The & 127 removes sign extension: a mask of -128 (0x80) shifted right is -64 as an int,
        // and & 127 makes it 64 (0x40); after 0x01 the mask becomes 0 and wraps to the next byte.
        this.bitMask = (byte) ((this.bitMask >> 1) & 127);
        if (this.bitMask == 0) {
            this.bitMask = -128;
            // byteIndex stops at 2047, so bits past the end overwrite the last byte instead of
            // running off the buffer.
            if (this.byteIndex < 2047) {
                ++this.byteIndex;
            }
        }
    }

    final void setState(ManchesterState stateFlag) {
        ManchesterState oldState = this.state;
        if (stateFlag != this.state) {
            this.state = stateFlag;
            if (this.state == ManchesterState.UCap_ManchesterState_Idle) {
                if (oldState == ManchesterState.UCap_ManchesterState_Data) {
                    // While an earlier frame is still unread, the new frame is discarded by
                    // rewinding within the same buffer, and completedBuffer is left as it was.
                    if (this.frameReady) {
                        this.byteIndex = 0;
                        this.bitMask = -128;
                        return;
                    }

                    // swap buffers so the finished frame can be read while the next one is filled
                    if (this.currentBuffer == this.buffer0) {
                        this.currentBuffer = this.buffer1;
                        this.completedBuffer = this.buffer0;
                    } else {
                        this.currentBuffer = this.buffer0;
                        this.completedBuffer = this.buffer1;
                    }

                    this.frameReady = true;
                }

                this.byteIndex = 0;
                this.bitMask = -128;
            } else {
                if (this.state == ManchesterState.UCap_ManchesterState_Preamble) {
                    this.frameReady = false;
                    this.byteIndex = 0;
                    this.bitMask = -128;
                }
            }
        }
    }

    /**
     * completedBuffer is null until the first swap, and frameLength can be at most 2048.
     */
    final int readFrame(byte[] buffer, int frameLength) {
        System.arraycopy(this.completedBuffer, 0, buffer, 0, frameLength);
        this.frameReady = false;
        return frameLength;
    }
}
