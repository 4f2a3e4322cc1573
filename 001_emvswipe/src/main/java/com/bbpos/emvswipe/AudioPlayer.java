package com.bbpos.emvswipe;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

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
    Packet packet;

    AudioPlayer(EmvSwipeController controller, Packet packet) {
        this.controller = controller;
        this.packet = packet;
    }

    /** Opens the track that every block is written to. */
    static void start() {
        synchronized (lock) {
            if (audioTrack == null) {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT), AudioTrack.MODE_STREAM);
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
        blocks.execute(new Playback(this, toAudio(this.packet.encode())));
    }

    /** A command played to the reader waits for the reader's answer. */
    static void awaitAnswer(AudioPlayer player, Packet command) {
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

    /**
     * Plays one block of audio on the shared AudioTrack; a played Command then waits for the
     * reader's answer.
     */
    private static final class Playback implements Runnable {
        private final AudioPlayer player;
        private final byte[] data;

        Playback(AudioPlayer player, byte[] data) {
            this.player = player;
            this.data = data;
        }

        @Override
        public final void run() {
            // The lock is held through playback and the sleeps, so blocks from different runs never
            // overlap.
            synchronized (AudioPlayer.lock) {
                // On API 16 the track is rebuilt for every block; elsewhere it must already exist.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                    if (AudioPlayer.audioTrack != null) {
                        try {
                            AudioPlayer.audioTrack.stop();
                            AudioPlayer.audioTrack.release();
                            AudioPlayer.audioTrack = null;
                        } catch (Exception e) {
                        }
                    }

                    // Static mode needs the buffer to hold all the data.
                    AudioPlayer.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, Math.max(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT), this.data.length), AudioTrack.MODE_STATIC);
                    AudioPlayer.audioTrack.setStereoVolume(1f, 1f);
                    AudioPlayer.audioTrack.write(this.data, 0, this.data.length);
                    AudioPlayer.audioTrack.play();
                } else {
                    AudioPlayer.audioTrack.write(this.data, 0, this.data.length);
                }

                try {
                    // wait until playback is done: 88200 bytes per second (44100 Hz, two bytes per frame)
                    Thread.sleep((int) Math.ceil(1000.0 * this.data.length / 88200.0));
                    // Extra 300 ms margin; a 44100-byte block waits 500 + 300 ms.
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Runs after the lock is released.
            if (this.player.packet != null && this.player.packet instanceof Command) {
                AudioPlayer.awaitAnswer(this.player, this.player.packet);
            }
        }
    }
}
