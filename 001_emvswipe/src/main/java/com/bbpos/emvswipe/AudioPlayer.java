package com.bbpos.emvswipe;

import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays one packet to the reader. The packet is Manchester-coded as the reader codes its frames
 * (a preamble of zero bits, a start bit of one, then each byte MSB first, 4000 baud at 44100 Hz)
 * and written as 8-bit PCM stereo to the shared stream-mode track, one block at a time and in
 * order.
 */
final class AudioPlayer {
    static final Object lock = new Object();
    static AudioTrack audioTrack;
    private static final ExecutorService blocks = Executors.newSingleThreadExecutor();

    private static final int PREAMBLE_BITS = 64;
    private static final double SAMPLES_PER_HALF_BIT = 44100 / 4000d / 2;

    private final EmvSwipeController controller;
    /** The packet this player plays. */
    Packet listener;

    AudioPlayer(EmvSwipeController controller, Packet packet) {
        this.controller = controller;
        this.listener = packet;
    }

    /** Opens the track that every block is written to; 12 is stereo, 3 is 8-bit PCM, 1 is stream mode. */
    static void start() {
        synchronized (lock) {
            if (audioTrack == null) {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, 12, 3, AudioTrack.getMinBufferSize(44100, 12, 3), 1);
                audioTrack.play();
            }
        }
    }

    static void stop() {
        synchronized (lock) {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    void play() {
        blocks.execute(new AudioPlayer$1(this, toAudio(this.listener.encode())));
    }

    /** A command played to the reader waits for the reader's answer. */
    static void access$700(AudioPlayer player, Packet command) {
        player.controller.awaiting = (Command) command;
    }

    /** Bit 1 is high then low, bit 0 low then high; both channels carry the same level. */
    static byte[] toAudio(byte[] frame) {
        int bits = PREAMBLE_BITS + 1 + frame.length * 8;
        int samples = (int) Math.ceil(bits * 2 * SAMPLES_PER_HALF_BIT);
        byte[] audio = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int half = Math.min((int) (i / SAMPLES_PER_HALF_BIT), bits * 2 - 1);
            int bit = half / 2 - PREAMBLE_BITS - 1;
            int value = bit < -1 ? 0 : bit == -1 ? 1 : frame[bit / 8] >> (7 - bit % 8) & 1;
            audio[2 * i] = audio[2 * i + 1] = (byte) ((value ^ half % 2) == 1 ? 228 : 28);
        }
        return audio;
    }
}
