/*
 * Gates camera work on the CAMERA runtime permission: if it is missing, a request is started and
 * false is returned; otherwise the optional callback runs at once and true is returned.
 */
package com.sylarix.country.archives.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtil {

    public static boolean checkCameraPermission(Activity activity, int requestCode) {
        return checkCameraPermission(activity, requestCode, null);
    }

    /**
     * Below API 23, permissions are granted at install, so the check is skipped. The request's
     * answer arrives later in the activity under requestCode; the callback is not run for it here.
     */
    public static boolean checkCameraPermission(Activity activity, int requestCode,
                                                CameraEvent cameraEvent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
            return false;
        } else {
            if (cameraEvent != null) {
                cameraEvent.todo();
            }
        }
        return true;
    }

    public interface CameraEvent {
        void todo();
    }
}
