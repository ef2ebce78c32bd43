/*
 * Starts the system camera for one photo, to be written into the given Uri, with the outcome
 * reported to the activity under requestCode.
 */
package com.sylarix.country.archives.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CameraUtil {

    /**
     * 拍照，照片写入 uri
     */
    public static void takePicture(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Gives the camera app write access to the Uri, which it needs when the Uri is a content
        // Uri this app owns.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }
}
