package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the audio-jack card reader, a device that can't be had here; it plays the reader's
 * part under Robolectric. It sends frames as the reader would: Manchester-coded (a preamble of zero
 * bits, a start bit of one, each byte MSB first, 4000 baud) as 16-bit mono PCM at 44100 Hz, fed to
 * AudioRecord through ShadowAudioRecord, with silence before and between frames. It hears each
 * block that the app plays on its AudioTrack (8-bit PCM stereo, through ShadowAudioTrack) and
 * decodes the response frame in it.
 */
public final class ReaderStandIn {
    private static final double HALF_BIT = 44100 / 4000d / 2;
    private static final int PREAMBLE_BITS = 64;
    /** Silence, in bytes, before the first frame (the app skips its first 0.3 s) and after each. */
    private static final int LEAD_IN = 32768;
    private static final int GAP = 800;

    private final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
    private final List<byte[]> heard = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener hearing = (track, audio, format) -> {
        synchronized (this.heard) {
            this.heard.add(decode(audio));
            this.heard.notifyAll();
        }
    };

    /** Plugs the reader in: from now on each AudioRecord hears it and each AudioTrack plays to it. */
    public ReaderStandIn() {
        // Robolectric asks the provider at every read, so each recording keeps its own source.
        Map<AudioRecord, Source> sources = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new Source()));
        ShadowAudioTrack.addAudioDataListener(this.hearing);
    }

    /** What one recording hears: silence first, then the queued frames, silence when none. */
    private final class Source implements ShadowAudioRecord.AudioRecordSource {
        private byte[] frame = new byte[LEAD_IN];
        private int position;

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
            for (int i = 0; i < size; i++) {
                if (this.frame == null || this.position == this.frame.length) {
                    this.frame = toApp.poll();
                    this.position = 0;
                }
                buffer[offset + i] = this.frame == null ? 0 : this.frame[this.position++];
            }
            if (this.frame == null) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return size;
        }
    }

    /** A command frame as the reader builds it: command, sub-command 0, length, data, check. */
    public static byte[] commandFrame(int command, byte... data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) command;
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /** Sends the frame's bytes, whatever they are, as audio followed by silence. */
    public void send(byte[] frame) {
        int bits = PREAMBLE_BITS + 1 + frame.length * 8;
        int samples = (int) Math.ceil(bits * 2 * HALF_BIT);
        byte[] audio = new byte[2 * samples + GAP];
        for (int i = 0; i < samples; i++) {
            int half = Math.min((int) (i / HALF_BIT), bits * 2 - 1);
            short level = bitAt(frame, half / 2) == (half % 2 == 0 ? 1 : 0) ? (short) 20000 : (short) -20000;
            audio[2 * i] = (byte) level;
            audio[2 * i + 1] = (byte) (level >> 8);
        }
        this.toApp.add(audio);
    }

    /** Waits until the reader has heard at least count blocks; returns all it heard, decoded. */
    public List<byte[]> awaitHeard(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (this.heard) {
            while (this.heard.size() < count && System.currentTimeMillis() < end) {
                this.heard.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(this.heard);
        }
    }

    /** Unplugs the reader. */
    public void close() {
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(this.hearing);
    }

    private static int bitAt(byte[] frame, int bit) {
        int data = bit - PREAMBLE_BITS - 1;
        return data < -1 ? 0 : data == -1 ? 1 : frame[data / 8] >> (7 - data % 8) & 1;
    }

    /**
     * Reads the left channel at the middle of each half bit (above 128 is high, below is low, 128
     * is silence): zero bits until the start bit, then bytes MSB first until the signal stops.
     */
    static byte[] decode(byte[] audio) {
        int start = 0;
        while (start < audio.length / 2 && audio[2 * start] == (byte) 128) {
            start++;
        }
        List<Integer> bits = new ArrayList<>();
        boolean started = false;
        for (int bit = 0; ; bit++) {
            int first = level(audio, start + (int) ((2 * bit + 0.5) * HALF_BIT));
            int second = level(audio, start + (int) ((2 * bit + 1.5) * HALF_BIT));
            if (first == 0 || second == 0 || first == second) {
                break;
            }
            if (started) {
                bits.add(first > 0 ? 1 : 0);
            }
            started |= first > 0;
        }
        byte[] frame = new byte[bits.size() / 8];
        for (int i = 0; i < frame.length * 8; i++) {
            frame[i / 8] |= bits.get(i) << (7 - i % 8);
        }
        return frame;
    }

    private static int level(byte[] audio, int sample) {
        return 2 * sample >= audio.length ? 0 : Integer.signum((audio[2 * sample] & 255) - 128);
    }
}
