/*
 * Tests Recorder against Robolectric's ShadowAudioRecord fed a synthetic sine tone instead of a
 * microphone. One test records, reads the volume, checks the file name, MPEG sync bits and size,
 * and then cancels a second recording. The other fills the localrecord folder past a small limit
 * and checks which old files are deleted before the new recording is written.
 */
package com.czt.mp3recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gy.utils.file.SdcardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The chat voice recording: an MP3 of what the microphone hears in the cache's localrecord folder,
 * with the oldest recordings trimmed once the folder is full.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderJobsTest {

    /** A microphone hearing a loud 500 Hz tone. */
    private static void tone() {
        // Every AudioRecord gets this source; mSample keeps counting across reads so the sine wave
        // has no jump between buffers.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long mSample;

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, mSample++) {
                    // At 500 Hz and 16000 samples a second, one cycle is 32 samples, with a peak
                    // of 8000.
                    buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * mSample / 16000.0));
                }
                try {
                    // as fast as a 16 kHz microphone fills it
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private static File dir(Application app) {
        return new File(SdcardUtils.getUsableCacheDir(app), "localrecord");
    }

    private static void file(File dir, String name, int len) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // Writes len zero bytes, so only a file's size and name matter.
            out.write(new byte[len]);
        }
    }

    @Test
    public void recordsAnMp3OfTheMicrophone() throws Exception {
        tone();
        Application app = RuntimeEnvironment.getApplication();
        // The limit is large, so this test never trims.
        Recorder recorder = new Recorder(app, 10485760L);
        assertTrue(recorder.getFreeSize() >= 5);
        // The timestamp passed to start becomes the file name, as asserted below.
        recorder.start(1500000000000L);
        assertTrue(recorder.isRecording());
        // a second start while recording goes on with the same recording
        recorder.start(1500000000500L);
        // Polls for up to 30 rounds of 100 ms until a nonzero volume appears, then waits another
        // 500 ms so the level settles.
        for (int i = 0; i < 30 && recorder.getVolume() == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        // The steady tone gives a fixed volume reading of 2000.
        assertEquals(2000, recorder.getVolume());
        String path = recorder.stop();
        assertFalse(recorder.isRecording());

        File mp3 = new File(path);
        // The name comes from the first start, which shows that the second start didn't begin a
        // new file.
        assertEquals(new File(dir(app), "1500000000000.mp3"), mp3);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(mp3)) {
            assertEquals(2, in.read(head));
        }
        // an MPEG audio frame starts with 11 set sync bits
        assertEquals((byte) 0xFF, head[0]);
        // Masks the top three bits of the second byte, which complete the 11 sync bits.
        assertEquals(0xE0, head[1] & 0xE0);
        // about 4 KB a second at 32 kbit/s
        assertTrue(String.valueOf(mp3.length()), mp3.length() > 1000 && mp3.length() < 20000);

        // a cancelled recording leaves no file
        recorder.start(1500000001000L);
        // Lets some audio be captured before cancelling, so there would be data to write.
        Thread.sleep(200);
        recorder.cancel();
        assertFalse(recorder.isRecording());
        assertFalse(new File(dir(app), "1500000001000.mp3").exists());
    }

    @Test
    public void fullFolderLosesItsOldestRecordingsBeforeTheNextOne() throws Exception {
        tone();
        Application app = RuntimeEnvironment.getApplication();
        // Limit of 1000, while the four files below total 4 × 400 = 1600.
        Recorder recorder = new Recorder(app, 1000L);
        File dir = dir(app);
        // Written in an order unlike their names, so the result shows that age is taken from the
        // name.
        for (String name : new String[]{"1500000004000.mp3", "1500000001000.mp3", "1500000003000.mp3", "1500000002000.mp3"}) {
            file(dir, name, 400);
        }
        recorder.start(1500000005000L);
        recorder.stop();
        String[] left = dir.list();
        Arrays.sort(left);
        // Deleting only 1500000001000 would leave 1200, still over 1000, so 1500000002000 goes
        // too, leaving 800 plus the new recording.
        assertArrayEquals(new String[]{"1500000003000.mp3", "1500000004000.mp3", "1500000005000.mp3"}, left);
    }
}
