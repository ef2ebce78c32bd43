/*
 * Two static helpers and a demo. One decodes a Base64 image, writes it to the shared Pictures
 * folder and asks the media scanner to index it. The other strips data-filecount entries from an
 * accept-type array. main prints sample runs of the stripper.
 */
package com.sylarix.country.archives.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    public static void saveImg(Context context, String base64String, String name, int index) {
        byte[] imageBytes = Base64.decode(base64String, Base64.DEFAULT);
        String dataString = new String(imageBytes);
        Log.d(TAG, "-->upload dataString imageBytes: " + dataString);

        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Example: name "id" and index 2 give id_2_<millis>.jpg; the millisecond stamp keeps
        // repeated saves from overwriting each other.
        File file = new File(picturesDir, name + "_" + index + "_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(imageBytes);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // A failed write returns before scanning, so nothing is indexed.
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }


    public static String[] setCustomParameter(String[] params) {
        // The list is copied into an ArrayList because Arrays.asList is fixed-size, and iterator
        // removal on it would throw UnsupportedOperationException.
        List<String> strings = new ArrayList<>(Arrays.asList(params));

        Iterator<String> it = strings.iterator();
        while (it.hasNext()) {
            String param = it.next();
            // Matching is by prefix, so "data-filecount/3" is removed too; if every entry matches,
            // an empty array comes back.
            if (param.startsWith("data-filecount")) {
                it.remove();
            }
        }
        return strings.toArray(new String[strings.size()]);
    }


    public static void main(String[] args) {
        // Prints [nihao, ss]; the other two runs print [nihao, ddd] and [ss, www].
        List<String> list1 = Arrays.asList(setCustomParameter(new String[]{"nihao", "ss", "data-filecount"}));
        System.out.println("list = " + list1);

        List<String> list2 = Arrays.asList(setCustomParameter(new String[]{"nihao", "data-filecount", "ddd"}));
        System.out.println("list2 = " + list2);

        List<String> list3 = Arrays.asList(setCustomParameter(new String[]{"data-filecount", "ss", "www"}));
        System.out.println("list3 = " + list3);

    }
}
