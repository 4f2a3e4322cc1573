/*
 * Turns a stream of signed 16-bit audio samples into Manchester-coded bits, one sample per
 * processSample call. Each sample is squared to a full-scale high or low level by two thresholds
 * with hysteresis. One- and two-sample spikes are removed in a 64-slot ring, which is then read
 * back ten slots behind the write position to find edges. Edge-to-edge widths are compared with
 * the samplesPerBit of the ManchesterDecoder2 instance, and that instance's idle, preamble or data
 * state selects the timing rules; preamble pulses also retune the thresholds. Decoded bits go to
 * that instance, processSample reports its frameReady flag, and readFrame copies the frame out.
 */
package com.bbpos.emvswipe;

import com.bbpos.emvswipe.ManchesterDecoder2.ManchesterState;

final class ManchesterDecoder {
    /**
     * Ring length shared by samples and filtered; every index into them is taken modulo this
     * value.
     */
    private final static int BUFFER_SIZE = 64;
    /**
     * Number of preamble amplitudes kept per edge direction and averaged by updateThresholds.
     */
    private final static int FALL_RISE_HISTORY_SIZE = 24;
    /**
     * Number of half-bit widths in the rolling average that gates the switch from preamble to
     * data.
     */
    private final static int TOTAL_AVERAGE_SIZE = 48;

    /**
     * Direction of the squared signal between the read slot and the slot before it.
     */
    private enum EdgeState {
        NO_EDGE,
        RAISING,
        FALLING
    }

    private ManchesterDecoder2 decoder;
    /**
     * Slot the next sample is written to; it advances after every sample.
     */
    private int writeIndex;
    /**
     * Slot examined for edges; it starts 10 slots behind writeIndex and advances with it, so the
     * glitch fixes, which reach back at most three slots from the write slot, are done before an
     * edge is read there.
     */
    private int readIndex;
    private short[] samples;
    /**
     * Squared copy of samples: each entry is Short.MAX_VALUE, Short.MIN_VALUE or the entry before
     * it (0 after reset).
     */
    private double[] filtered;
    private long sampleCount;
    /**
     * Samples since the last accepted edge pair; after four bits of this the decoder drops to
     * idle.
     */
    private int sinceEdge;
    private EdgeState edge;
    /**
     * Samples between the two most recent opposite edges; 99999 is a large sentinel width.
     */
    private int pulseWidth;
    private long lastEdgeTime;
    private EdgeState prevEdge;
    private int prevWidth;
    private int preambleCount;
    /**
     * Width of a half-bit pulse carried into the next data comparison after a repeated bit, 0
     * after an inverted one.
     */
    private int holdCount;
    /**
     * Bit values are 0 or 1; 2 means no bit yet, and inverting 2 leaves 2.
     */
    private byte lastBit;
    private byte currentBit;
    /**
     * Set after a repeated bit so that the following mid-bit edge is not decoded.
     */
    private boolean skipNext;
    /**
     * Raw levels at or above upperThreshold square to high, at or below lowerThreshold to low, and
     * between them the squared level holds.
     */
    private int upperThreshold;
    private int lowerThreshold;
    private int fallIndex;
    private int raiseIndex;
    /**
     * Raw samples taken a quarter bit before falling and rising preamble edges, that is on the
     * level the signal just left; fallIndex and raiseIndex are their write cursors.
     */
    private double[] fallHistory;
    private double[] raiseHistory;
    private int historyIndex = 0;
    private double[] history;
    private int shiftCount;
    /**
     * Last 48 preamble pulse widths, with out-of-range ones stored as 9999; intervalSum is their
     * running total and averageInterval that total over 48.
     */
    private int[] intervals;
    private int intervalIndex;
    private int intervalSum;
    private double averageInterval;
    private long totalSamples;

    public ManchesterDecoder() {
    	decoder = new ManchesterDecoder2();
    	samples = new short[BUFFER_SIZE];
    	filtered = new double[BUFFER_SIZE];
    	fallHistory = new double[FALL_RISE_HISTORY_SIZE];
    	raiseHistory = new double[FALL_RISE_HISTORY_SIZE];
    	history = new double[BUFFER_SIZE];
    	intervals = new int[TOTAL_AVERAGE_SIZE];
        reset();
    }

    private void reset() {
        decoder.reset();

        writeIndex = 0;
        // Moves readIndex 10 slots back from its current value; on construction that puts it at 54
        // while writeIndex is 0.
        readIndex = wrapIndexOffset(readIndex, 10, BUFFER_SIZE);
        sampleCount = 0;
        sinceEdge = 0;
        edge = EdgeState.NO_EDGE;
        this.pulseWidth = 99999;
        lastEdgeTime = 0;
        prevEdge = EdgeState.NO_EDGE;
        prevWidth = 99999;
        preambleCount = 0;
        lastBit = 2;
        currentBit = 2;
        holdCount = 0;
        skipNext = false;

        for (int i = 0; i < BUFFER_SIZE; ++i) {
            samples[i] = 0;
            filtered[i] = 0;
            history[i] = 0;
        }
        shiftCount = 7;
        totalSamples = 0;

        resetHistory(true);
        resetIntervals();
    }

    /**
     * Restores the starting ±300 thresholds and rewinds both history cursors; only with resetAll
     * are the stored amplitudes zeroed, so a partial reset keeps them for the next average.
     */
    private void resetHistory(boolean resetAll) {
        upperThreshold = 300;
        lowerThreshold = -300;

        fallIndex = 0;
        raiseIndex = 0;

        if (!resetAll) return;

        for (int i = 0; i < FALL_RISE_HISTORY_SIZE; ++i) {
            fallHistory[i] = 0;
            raiseHistory[i] = 0;
        }
    }

    /**
     * Sets each threshold to half the mean of its history in integer steps: 24 entries of 8000 sum
     * to 192000, then give 8000, then 4000. The upper threshold comes from the falling-edge
     * history and the lower one from the rising-edge history.
     */
    private void updateThresholds() {
        upperThreshold = 0;
        lowerThreshold = 0;

        for (int i = 0; i < FALL_RISE_HISTORY_SIZE; ++i) {
            upperThreshold += (int) fallHistory[i];
            lowerThreshold += (int) raiseHistory[i];
        }

        upperThreshold /= FALL_RISE_HISTORY_SIZE;
        lowerThreshold /= FALL_RISE_HISTORY_SIZE;

        upperThreshold /= 2;
        lowerThreshold /= 2;
    }

    private void resetIntervals() {
        for (int i = 0; i < TOTAL_AVERAGE_SIZE; ++i)
            intervals[i] = 0;
        intervalIndex = 0;
        intervalSum = 0;
        averageInterval = 0;
    }

    /**
     * Feeds one sample through squaring, glitch fixing, edge timing and the state machine, and
     * returns true once the ManchesterDecoder2 instance reports a frame ready.
     */
    final boolean processSample(short sample) {
    	
    	if (sampleCount==481440)
    		System.out.println("Debug");
    	
        samples[this.writeIndex] = sample;

        if (samples[this.writeIndex] >= upperThreshold) {
            filtered[this.writeIndex] = Short.MAX_VALUE;

        } else if (samples[this.writeIndex] <= lowerThreshold) {
            filtered[this.writeIndex] = Short.MIN_VALUE;

        } else {
            // Hysteresis: a sample between the thresholds keeps the previous squared level, so
            // noise near zero makes no edges.
            filtered[this.writeIndex] = filtered[wrapIndex(this.writeIndex, BUFFER_SIZE)];
        }

        // Do glitch correction here
        correctGlitch(filtered, writeIndex, 3);
        // The two-sample pass runs after the one-sample pass, on the same slots.
        correctGlitch(filtered, writeIndex, 4);
        // End glitch correction

        if (sampleCount > 0) {
        	
            if (filtered[readIndex] > filtered[wrapIndex(readIndex, BUFFER_SIZE)]) {
                edge = EdgeState.RAISING;

            } else if (filtered[readIndex] < filtered[wrapIndex(readIndex, BUFFER_SIZE)]) {
                edge = EdgeState.FALLING;

            } else {
                edge = EdgeState.NO_EDGE;
            }

            // Only an edge opposite to the last recorded edge closes a pulse, and its width is the
            // sample count since that edge.
            if ((edge == EdgeState.RAISING && prevEdge == EdgeState.FALLING) || (edge == EdgeState.FALLING && prevEdge == EdgeState.RAISING)) {
                pulseWidth = (int) (sampleCount - lastEdgeTime);
                sinceEdge = 0;

                if (decoder.state == ManchesterState.UCap_ManchesterState_Idle) {
                    // Idle: a pulse plus the one before it summing to about one bit (0.75 to 1.25
                    // bits, so 15 to 25 samples at 20 samples per bit) starts a preamble with
                    // cleared histories and average.
                    if (isWithin(pulseWidth + prevWidth, 0.75, 1.25)) {
                        decoder.setState(ManchesterState.UCap_ManchesterState_Preamble);
                        preambleCount = 0;
                        resetHistory(true);
                        resetIntervals();
                    } else {
                        decoder.setState(ManchesterState.UCap_ManchesterState_Idle);
                        resetHistory(false);
                    }

                } else if (decoder.state == ManchesterState.UCap_ManchesterState_Preamble) {

                    // Data begins on a 1.5-bit pair made of a half-bit pulse and then a full-bit
                    // pulse. It also needs at least 48 preamble pairs and a 48-width average
                    // between 0.45 and 0.55 bit. The first data bit is 1, and the thresholds are
                    // refreshed from the preamble history.
                    if (isWithin(pulseWidth + prevWidth, 1.25, 1.75) && isWithin(pulseWidth, 0.75, 1.25) && isWithin(prevWidth, 0.25, 0.75) && preambleCount >= 48 && isWithin(averageInterval, 0.45, 0.55)
                            ) {
                        currentBit = 1;
                        holdCount = 0;
                        skipNext = false;
                        decoder.setState(ManchesterState.UCap_ManchesterState_Data);
                        updateThresholds();

                    } else {
                        if (isWithin(pulseWidth + prevWidth, 0.75, 1.25)) {
                            ++preambleCount;
                            // The amplitude is read a quarter bit before the edge, and at least
                            // one sample back.
                            int offset = (int) (decoder.samplesPerBit / 4d);
                            if (offset <= 0)
                                offset = 1;

                            if (edge == EdgeState.RAISING) {
                                raiseHistory[raiseIndex] = samples[wrapIndexOffset(readIndex, offset, BUFFER_SIZE)];
                                raiseIndex = (raiseIndex + 1) % FALL_RISE_HISTORY_SIZE;

                            } else if (edge == EdgeState.FALLING) {
                                fallHistory[fallIndex] = samples[wrapIndexOffset(readIndex, offset, BUFFER_SIZE)];
                                fallIndex = (fallIndex + 1) % FALL_RISE_HISTORY_SIZE;
                            }

                            // The thresholds are recomputed whenever the falling cursor reaches
                            // slot 21 of its 24.
                            if (fallIndex == 21)
                                updateThresholds();

                            int pw = pulseWidth;
                            // A width outside 0.35 to 0.65 bit is stored as 9999; at 20 samples
                            // per bit one such entry lifts the average above 200, far past the
                            // 11-sample limit, until it leaves the 48-entry window.
                            if (pw < decoder.samplesPerBit * 0.7 / 2 || pw > decoder.samplesPerBit * 1.3 / 2)
                                pw = 9999;

                            intervalSum -= intervals[intervalIndex];
                            intervalSum += pw;
                            intervals[intervalIndex] = pw;
                            averageInterval = intervalSum / (double) TOTAL_AVERAGE_SIZE;
                            intervalIndex = (intervalIndex + 1) % TOTAL_AVERAGE_SIZE;

                        } else {
                            // Any pair that does not sum to about one bit ends the preamble.
                            decoder.setState(ManchesterState.UCap_ManchesterState_Idle);
                            resetHistory(false);
                        }
                    }

                } else if (decoder.state == ManchesterState.UCap_ManchesterState_Data) {

                    if (skipNext) { // skip this edge
                        skipNext = false;

                    } else {
                        // Data: a span of 1.25 to 1.75 bits, counting the held half pulse, or a
                        // single half-bit pulse repeats the current bit; this test runs first, so
                        // a width on a shared bound repeats.
                        if (isWithin(pulseWidth + prevWidth + holdCount, 1.25, 1.75) || isWithin(pulseWidth, 0.25, 0.75)) {
                            // repeat the current bit
                            lastBit = currentBit;
                            decoder.writeBit(lastBit);
                            skipNext = true; // skip the next edge
                            holdCount = pulseWidth;

                        } else if (isWithin(pulseWidth + prevWidth + holdCount, 1.75, 2.5) || isWithin(pulseWidth, 0.75, 1.25)) {
                            // invert the current bit
                            lastBit = (currentBit == 0 ? (byte) 1 : currentBit == 1 ? (byte) 0 : (byte) 2);
                            // A span of 1.75 to 2.5 bits or a full-bit pulse flips the bit;
                            // anything else drops to idle.
                            decoder.writeBit(lastBit);
                            currentBit = lastBit;
                            skipNext = false;
                            holdCount = 0;
                        } else {
                            decoder.setState(ManchesterState.UCap_ManchesterState_Idle);
                            resetHistory(false);
                        }
                    }
                }

                // Kept for the next pulse even when this edge was skipped or ended decoding.
                lastEdgeTime = sampleCount;
                prevEdge = edge;
                prevWidth = pulseWidth;

            } else if (edge != EdgeState.NO_EDGE && prevEdge == EdgeState.NO_EDGE) { // previous edge wasn't detected, but this one is
                // Runs only for the first edge since reset, because prevEdge never returns to
                // NO_EDGE; it only sets the timing origin, and the sentinel width keeps the next
                // pair from counting as a valid pulse pair.
                lastEdgeTime = sampleCount;
                prevEdge = edge;
                prevWidth = 99999;
                decoder.setState(ManchesterState.UCap_ManchesterState_Idle);
                resetHistory(false);
            }

            ++sinceEdge;
            // sinceEdge restarts at each edge pair, so this fires after four bits with no pair.
            if (sinceEdge > decoder.samplesPerBit * 4) {
                sinceEdge = 0;
                decoder.setState(ManchesterState.UCap_ManchesterState_Idle);
                resetHistory(false);
            }
        }

        // Both cursors advance together, keeping their 10-slot gap.
        writeIndex = (writeIndex + 1) % BUFFER_SIZE;
        readIndex = (readIndex + 1) % BUFFER_SIZE;

        ++sampleCount;
        return decoder.frameReady;
    }

    final int readFrame(byte[] output, int size) {
        return decoder.readFrame(output, size);
    }

    /**
     * Slot just before i in a ring of size slots, never negative: wrapIndex(0, 64) is 63.
     */
    private static int wrapIndex(int i, int size) {
        int n = i - 1;
        return (n % size + size) % size;
    }

    /**
     * Slot offset places before i, wrapped into the ring: wrapIndexOffset(5, 10, 64) is 59.
     */
    private static int wrapIndexOffset(int i, int offset, int size) {
        int n = i - offset;
        return (n % size + size) % size;
    }

    /**
     * Tests whether a sample count lies within the given fractions of a bit, both bounds included.
     */
    private boolean isWithin(double value, double lowerBound, double higherBound) {
        if (value >= decoder.samplesPerBit * lowerBound && value <= decoder.samplesPerBit * higherBound) {
            return true;
        }

        return false;
    }

    /**
     * Rewrites spikes in the squared signal ending at writeIndex: window 3 turns low-high-low into
     * all low (and the reverse), and window 4 does the same for a two-sample spike. Other sizes
     * change nothing.
     */
    private void correctGlitch(double[] filtered, int writeIndex, int windowSize) {
        if (windowSize < 3)
            return;

        if (windowSize == 3) {
            if (filtered[wrapIndexOffset(writeIndex, 2, BUFFER_SIZE)] <= Short.MIN_VALUE && filtered[wrapIndexOffset(writeIndex, 1, BUFFER_SIZE)] >= Short.MAX_VALUE && filtered[writeIndex] <= Short.MIN_VALUE) {
                // Fix a one-sample glitch
                filtered[wrapIndexOffset(writeIndex, 1, BUFFER_SIZE)] = Short.MIN_VALUE;
            } else if (filtered[wrapIndexOffset(writeIndex, 2, BUFFER_SIZE)] >= Short.MAX_VALUE && filtered[wrapIndexOffset(writeIndex, 1, BUFFER_SIZE)] <= Short.MIN_VALUE && filtered[writeIndex] >= Short.MAX_VALUE) {
                // Fix a one-sample glitch
                filtered[wrapIndexOffset(writeIndex, 1, BUFFER_SIZE)] = Short.MAX_VALUE;
            }

        } else if (windowSize == 4) {
            if (filtered[wrapIndexOffset(writeIndex, 3, BUFFER_SIZE)] <= Short.MIN_VALUE && filtered[wrapIndexOffset(writeIndex, 2, BUFFER_SIZE)] >= Short.MAX_VALUE && filtered[wrapIndexOffset(writeIndex, 1, BUFFER_SIZE)] >= Short.MAX_VALUE && filtered[writeIndex] <= Short.MIN_VALUE ) {
                // Fix a two-sample glitch
                filtered[wrapIndexOffset(writeIndex, 1, BUFFER_SIZE)] = Short.MIN_VALUE;
                filtered[wrapIndexOffset(writeIndex, 2, BUFFER_SIZE)] = Short.MIN_VALUE;
            } else if (filtered[wrapIndexOffset(writeIndex, 3, BUFFER_SIZE)] >= Short.MAX_VALUE && filtered[wrapIndexOffset(writeIndex, 2, BUFFER_SIZE)] <= Short.MIN_VALUE && filtered[wrapIndexOffset(writeIndex, 1, BUFFER_SIZE)] <= Short.MIN_VALUE && filtered[writeIndex] >= Short.MAX_VALUE ) {
                // Fix a two-sample glitch
                filtered[wrapIndexOffset(writeIndex, 1, BUFFER_SIZE)] = Short.MAX_VALUE;
                filtered[wrapIndexOffset(writeIndex, 2, BUFFER_SIZE)] = Short.MAX_VALUE;
            }
        }
    }
}
