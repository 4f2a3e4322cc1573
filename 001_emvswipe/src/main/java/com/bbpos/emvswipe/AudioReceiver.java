/*
 * Captures 16-bit mono PCM at 44100 Hz from the microphone on a background thread, turns each byte
 * pair into a little-endian sample and feeds it to a Manchester decoder. When the decoder reports
 * a frame, its bytes are read either as a short reply (first byte 241, three header bytes and a
 * CRC) or as a length-prefixed command (big-endian length in bytes 2 and 3, payload, CRC). Frames
 * that fail the length or CRC check get a leading -3 or -2 tag, are reported to the controller's
 * debug callback and are dropped. Good frames reach the controller as a Response2 or a Command.
 * start and stop use one static lock shared by all instances, and stop waits for the thread before
 * it releases the recorder.
 */
package com.bbpos.emvswipe;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class AudioReceiver {
    private static final Object lock;
    private static final int bufferSize;

    private ManchesterDecoder decoder;
    private EmvSwipeController controller;

    /**
     * Volatile so the reader thread sees the false written by stop and leaves its loop.
     */
    private volatile boolean running = false;
    private AudioRecord recorder;
    private Thread thread;

    /**
     * Counts down by each read at the start of a recording, and samples are decoded only after it
     * reaches zero or below; 26460 bytes at two bytes per sample is 13230 samples, which is 0.3 s
     * at 44100 Hz.
     */
    private int skipBytes;

    static {
        lock = new Object();
        // 50 times the minimum size leaves room when the reader lags.
        bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 50;
    }

    protected AudioReceiver(EmvSwipeController controller) {
        this.controller = controller;
        this.decoder = new ManchesterDecoder();
    }

    protected final void start() {
        // A second call while capturing returns without creating another recorder or thread.
        if(this.running) {
            return;
        }

        synchronized(lock) {
            this.running = true;
            // The recorder is created under the same lock that stop holds while it stops and
            // releases it.
            this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioReceiver.bufferSize);
            this.recorder.startRecording();
        }

        this.thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                byte[] inputBuffer = new byte[4096];
                // ignore the first bytes of the recording
                skipBytes = 26460;
                while(running) {
                    // read returns the number of bytes filled or a negative error code, and
                    // negative counts are skipped below.
                    int bytesRead = recorder.read(inputBuffer, 0, inputBuffer.length);
                    if(skipBytes > 0) {
                        skipBytes -= bytesRead;
                        continue;
                    }

                    if(bytesRead <= 0) {
                        continue;
                    }

                    int i;
                    // Stopping at bytesRead - 1 drops an odd trailing byte and keeps i + 1 in
                    // range.
                    for(i = 0; i < bytesRead - 1; i += 2) {
                        ByteBuffer buffer = ByteBuffer.allocate(2);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        buffer.put(inputBuffer[i]);
                        buffer.put(inputBuffer[i + 1]);
                        // Low byte first: the bytes 0x34 then 0x12 give the sample 0x1234, which
                        // is 4660.
                        short sample = buffer.getShort(0);
                        if(AudioReceiver.this.decoder.processSample(sample)) {
                            byte[] decodedBuffer = new byte[2048];
                            AudioReceiver.this.decoder.readFrame(decodedBuffer, decodedBuffer.length);
                            // a leading -3 marks a frame of wrong length, -2 a frame failing the CRC
                            byte[] commandBytes;
                            if(decodedBuffer.length < 4) {
                                commandBytes = new byte[decodedBuffer.length + 1];
                                System.arraycopy(decodedBuffer, 0, commandBytes, 1, decodedBuffer.length);
                                commandBytes[0] = -3;
                            }
                            else if(decodedBuffer[0] == (byte) 241) {
                                // A 241 lead byte marks a short reply, with the CRC over bytes 0
                                // to 2 stored at index 3.
                                byte[] header = new byte[3];
                                System.arraycopy(decodedBuffer, 0, header, 0, header.length);
                                if(Crc.calculate(header) != decodedBuffer[header.length]) {
                                    commandBytes = new byte[5];
                                    System.arraycopy(decodedBuffer, 0, commandBytes, 1, 4);
                                    commandBytes[0] = -2;
                                }
                                else {
                                    commandBytes = new byte[4];
                                    System.arraycopy(decodedBuffer, 0, commandBytes, 0, 4);
                                }
                            }
                            else if(decodedBuffer.length < 5) {
                                commandBytes = new byte[decodedBuffer.length + 1];
                                System.arraycopy(decodedBuffer, 0, commandBytes, 1, decodedBuffer.length);
                                commandBytes[0] = -3;
                            }
                            else {
                                // Bytes 2 and 3 give the payload length; 0x01 and 0x04 give 260,
                                // so a full frame is 4 header bytes, 260 payload bytes and 1 CRC
                                // byte, 265 in all.
                                int length = (decodedBuffer[2] & 255) << 8 | decodedBuffer[3] & 255;
                                if(decodedBuffer.length < length + 5) {
                                    commandBytes = new byte[decodedBuffer.length + 1];
                                    System.arraycopy(decodedBuffer, 0, commandBytes, 1, decodedBuffer.length);
                                    commandBytes[0] = -3;
                                }
                                else {
                                    // The CRC covers the header and payload and is compared with
                                    // the byte that follows them.
                                    byte[] frame = new byte[length + 4];
                                    System.arraycopy(decodedBuffer, 0, frame, 0, frame.length);
                                    if(Crc.calculate(frame) != decodedBuffer[frame.length]) {
                                        // On a CRC failure all length + 5 bytes are kept behind
                                        // the -2 tag so the debug message shows the whole frame.
                                        commandBytes = new byte[1 + (length + 5)];
                                        System.arraycopy(decodedBuffer, 0, commandBytes, 1, length + 5);
                                        commandBytes[0] = -2;
                                    }
                                    else {
                                        commandBytes = new byte[length + 5];
                                        System.arraycopy(decodedBuffer, 0, commandBytes, 0, length + 5);
                                    }
                                }
                            }

                            // Exceptions thrown while logging are swallowed so they cannot end the
                            // reading thread.
                            try {
                                DebugLog.log("in:" + ByteUtil.toHexString(commandBytes));
                                if(commandBytes[0] == -2) {
                                    AudioReceiver.this.controller.onDebug("in:" + ByteUtil.toHexString(commandBytes) + " (CRC Fail)");
                                }
                                else if(commandBytes[0] == -3) {
                                    AudioReceiver.this.controller.onDebug("in:" + ByteUtil.toHexString(commandBytes) + " (Wrong Length)");
                                }
                                else {
                                    AudioReceiver.this.controller.onDebug("in:" + ByteUtil.toHexString(commandBytes) + " (CRC Success)");
                                }
                            }
                            catch(Exception e) {
                            }

                            // Tagged frames are dropped after logging and decoding goes on with
                            // the next sample.
                            if(commandBytes[0] == -3 || commandBytes[0] == -2) {
                                continue;
                            }

                            if(commandBytes[0] == (byte) 241) {
                                // Bytes 1 and 2 of the reply become the command and sub-command.
                                AudioReceiver.this.controller.onResponse(new Response2(commandBytes[1], commandBytes[2]));
                                continue;
                            }

                            try {
                                // The payload length is read again from bytes 2 and 3 and the
                                // payload is copied from offset 4, and any exception from the
                                // controller's handler is swallowed here.
                                byte[] extractedData = new byte[(commandBytes[2] & 255) << 8 | commandBytes[3] & 255];
                                System.arraycopy(commandBytes, 4, extractedData, 0, extractedData.length);
                                AudioReceiver.this.controller.handleCommand(new Command(commandBytes[0], commandBytes[1], extractedData));
                            }
                            catch(Exception e) {
                            }
                        }
                    }
                }
            }
        });

        this.thread.start();
    }

    /**
     * running is cleared first so the loop ends, and join comes before the release so the thread
     * is no longer calling read when the recorder is stopped and set to null; an interrupted join
     * still goes on to the release.
     */
    protected final void stop() {
        synchronized(lock) {
            this.running = false;
            if(this.thread != null) {
                try {
                    this.thread.join();
                }
                catch(InterruptedException e) {
                }
            }

            if(this.recorder != null) {
                this.recorder.stop();
                this.recorder.release();
                this.recorder = null;
            }
        }
    }
}
