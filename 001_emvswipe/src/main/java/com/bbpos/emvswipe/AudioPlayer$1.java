package com.bbpos.emvswipe;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

/**
 * Plays one block of audio on the shared AudioTrack, then passes a Command listener to
 * AudioPlayer.
 */
final class AudioPlayer$1 implements Runnable {
    private AudioPlayer this$0;
    private final byte[] val$data;

    AudioPlayer$1(AudioPlayer arg1, byte[] arg2) {
        this.this$0 = arg1;
        this.val$data = arg2;
    }

    @Override
    public final void run() {
        // The lock is held through playback and the sleeps, so blocks from different runs never
        // overlap.
        synchronized (AudioPlayer.lock) {
            // On API 16 the track is rebuilt for every block; elsewhere it must already exist.
            if (Build.VERSION.SDK_INT == 16) {
                if (AudioPlayer.audioTrack != null) {
                    try {
                        AudioPlayer.audioTrack.stop();
                        AudioPlayer.audioTrack.release();
                        AudioPlayer.audioTrack = null;
                    } catch (Exception e) {
                    }
                }

                // 12 is stereo output, 3 is 8-bit PCM and 0 is static mode; static mode needs the
                // buffer to hold all the data.
                AudioPlayer.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, 12, 3, Math.max(AudioTrack.getMinBufferSize(44100, 12, 3), this.val$data.length), 0);
                AudioPlayer.audioTrack.setStereoVolume(1f, 1f);
                AudioPlayer.audioTrack.write(this.val$data, 0, this.val$data.length);
                AudioPlayer.audioTrack.play();
            } else {
                AudioPlayer.audioTrack.write(this.val$data, 0, this.val$data.length);
            }

            try {
                // wait until playback is done: 88200 bytes per second (44100 Hz, two bytes per frame)
                Thread.sleep((int) Math.ceil(1000.0 * this.val$data.length / 88200.0));
                // Extra 300 ms margin; a 44100-byte block waits 500 + 300 ms.
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Runs after the lock is released.
        if (this.this$0.listener != null && this.this$0.listener instanceof Command) {
            AudioPlayer.access$700(this.this$0, this.this$0.listener);
        }
    }
}
