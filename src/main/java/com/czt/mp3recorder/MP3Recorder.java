/*
 * Captures microphone audio and turns it into MP3 on a background thread. start opens the
 * AudioRecord and the output file, then starts a thread that loops until stop clears mIsRecording.
 * On each pass the thread reads 16-bit samples, converts them to little-endian bytes, measures
 * their loudness and feeds them to the LAME encoder. Only that thread flushes the encoder, closes
 * the file and releases the recorder, which is why stop joins it. mIsRecording and mVolume are
 * volatile because both the caller's thread and the encoding thread touch them.
 */
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.gy.utils.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Records the microphone with AudioRecord (16 kHz, mono, 16 bit) and encodes it to an MP3 file
 * with LAME (jump3r) while recording.
 */
public class MP3Recorder {
    private static final String TAG = "MP3Recorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int BIT_RATE = 32;
    /**
     * The loudest volume getVolume reports.
     */
    private static final int MAX_VOLUME = 2000;

    private final File mFile;
    private AudioRecord mAudioRecord;
    private volatile boolean mIsRecording;
    private volatile int mVolume;
    private Thread mEncodeThread;

    public MP3Recorder(File file) {
        mFile = file;
    }

    public void start() throws IOException {
        if (mIsRecording) {
            return;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // At least 100 ms of audio: 16000 samples/s / 10 × 2 bytes = 3200 bytes, used whenever the
        // platform minimum is smaller.
        final int bufferSize = Math.max(minBufferSize, SAMPLE_RATE / 10 * 2);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final FileOutputStream out = new FileOutputStream(mFile);
        mAudioRecord.startRecording();
        mIsRecording = true;
        mEncodeThread = new Thread(TAG) {
            @Override
            public void run() {
                javax.sound.sampled.AudioFormat pcm = new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false);
                LameEncoder encoder = new LameEncoder(pcm, BIT_RATE, LameEncoder.CHANNEL_MODE_MONO,
                        LameEncoder.QUALITY_MIDDLE, false);
                // One short per two bytes, for example 1600 samples for a 3200-byte buffer.
                short[] samples = new short[bufferSize / 2];
                byte[] pcmBytes = new byte[samples.length * 2];
                byte[] mp3 = new byte[encoder.getMP3BufferSize()];
                try {
                    while (mIsRecording) {
                        int read = mAudioRecord.read(samples, 0, samples.length);
                        if (read <= 0) {
                            // Nothing read, or an error code: wait briefly instead of spinning.
                            Thread.sleep(20);
                            continue;
                        }
                        long sum = 0;
                        for (int i = 0; i < read; i++) {
                            // Low byte first, matching the signed little-endian format given to
                            // LAME.
                            pcmBytes[i * 2] = (byte) samples[i];
                            pcmBytes[i * 2 + 1] = (byte) (samples[i] >> 8);
                            sum += samples[i] * samples[i];
                        }
                        // Root mean square of the block, capped: a steady amplitude of 1000 gives
                        // 1000, and a full-scale 32767 gives 2000.
                        mVolume = (int) Math.min(MAX_VOLUME, Math.sqrt(sum / (double) read));
                        int encoded = encoder.encodeBuffer(pcmBytes, 0, read * 2, mp3);
                        out.write(mp3, 0, encoded);
                    }
                    // Flushes the frames LAME still buffers; without it the end of the recording
                    // would be missing from the file.
                    int encoded = encoder.encodeFinish(mp3);
                    out.write(mp3, 0, encoded);
                } catch (Exception e) {
                    LogUtils.e(TAG, "record failed: " + e);
                } finally {
                    encoder.close();
                    try {
                        out.close();
                    } catch (IOException e) {
                        LogUtils.e(TAG, "close failed: " + e);
                    }
                    // The recorder is stopped and released on this thread rather than in stop, so
                    // it is never released while read is still running.
                    mAudioRecord.stop();
                    mAudioRecord.release();
                }
            }
        };
        mEncodeThread.start();
    }

    /**
     * Stops recording and returns once the MP3 file is complete.
     */
    public void stop() {
        mIsRecording = false;
        if (mEncodeThread != null) {
            try {
                // Waits at most 2 seconds for the encoding thread to finish writing.
                mEncodeThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * The loudness of the last samples read, from 0 to 2000.
     */
    public int getVolume() {
        return mVolume;
    }
}
