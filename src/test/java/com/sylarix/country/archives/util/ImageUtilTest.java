/*
 * Checks ImageUtil's two entry points: saveImg must decode a Base64 image into a named file under
 * Pictures and hand it to the media scanner, and main's printed lists are compared character for
 * character.
 */
package com.sylarix.country.archives.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    @Test
    public void saveImgWritesTheDecodedBytesIntoPicturesAndScansThem() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        ImageUtil.saveImg(RuntimeEnvironment.getApplication(), Base64.encodeToString(jpeg, Base64.DEFAULT), "card", 2);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles((dir, name) -> name.matches("card_2_\\d+\\.jpg"));
        assertEquals(1, saved.length);
        // The file holds the decoded bytes unchanged, not a re-encoded image.
        assertArrayEquals(jpeg, Files.readAllBytes(saved[0].toPath()));
        // The saved path must be among those handed to MediaScannerConnection.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
    }

    @Test
    public void commandLinePrintsTheListsWithoutFileCountEntries() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ImageUtil.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // %n gives the platform line separator, as println writes.
        assertEquals(String.format("list = [nihao, ss]%nlist2 = [nihao, ddd]%nlist3 = [ss, www]%n"), out.toString());
    }
}
