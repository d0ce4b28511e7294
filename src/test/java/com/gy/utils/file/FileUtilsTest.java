/*
 * Checks FileUtils.copyFiles, which reports progress on a callback and ends with onCopyFinished.
 * copy blocks on a latch for up to five seconds for that final call and returns the names given to
 * onCopyFile. The test covers a null source, a missing source, and a destination that already
 * holds one of the source files.
 */
package com.gy.utils.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The old-download migration chains three copies, each started from the last one's onCopyFinished.
 */
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes len zero bytes; only the size matters to the checks.
     */
    private static void write(File f, int len) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[len]);
        out.close();
    }

    private static List<String> copy(String src, String dst) throws Exception {
        // A copy-on-write list and a latch let the callbacks run on another thread than the test.
        final List<String> copied = new CopyOnWriteArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        FileUtils.copyFiles(src, dst, 2, new FileUtils.OnCopyCallback() {
            @Override
            public void onCopying(File file, long totalSize, long process) {
            }

            @Override
            public void onCopyFile(File file) {
                copied.add(file.getName());
            }

            @Override
            public void onCopyFinished() {
                finished.countDown();
            }
        });
        // A copy that never calls onCopyFinished fails here instead of hanging, with the message
        // naming the missing callback.
        assertTrue("onCopyFinished", finished.await(5, TimeUnit.SECONDS));
        return copied;
    }

    @Test
    public void copyFinishesForMissingSourceAndSkipsFilesAlreadyThere() throws Exception {
        File dst = tmp.newFolder("mp3");
        // Both a null and a nonexistent source must still finish, with nothing copied.
        assertTrue(copy(null, dst.getPath()).isEmpty());
        assertTrue(copy(new File(tmp.getRoot(), "absent").getPath(), dst.getPath()).isEmpty());

        File src = tmp.newFolder("old");
        write(new File(src, "1.mp3"), 10);
        write(new File(src, "2.mp3"), 20);
        // 2.mp3 already exists with the same 20 bytes, so only 1.mp3 is copied and the destination
        // totals 10 + 20 = 30 bytes.
        write(new File(dst, "2.mp3"), 20);
        assertEquals("[1.mp3]", copy(src.getPath(), dst.getPath()).toString());
        assertEquals(30, FileUtils.getFileSize(dst.getPath()));
    }
}
