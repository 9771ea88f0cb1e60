// Stand-in for com.kcode.lib.utils.permission.PermissionUtils (kcode utility library): runtime
// permission requests by request code.
package com.kcode.lib.utils.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.kcode.lib.log.L;

public class PermissionUtils {

    /** Request code 2: read phone state. */
    public static final int CODE_READ_PHONE_STATE = 2;
    /** Request code 8: write external storage. */
    public static final int CODE_WRITE_EXTERNAL_STORAGE = 8;

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    private static String permissionOf(int requestCode) {
        switch (requestCode) {
            case CODE_READ_PHONE_STATE:
                return Manifest.permission.READ_PHONE_STATE;
            case CODE_WRITE_EXTERNAL_STORAGE:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            default:
                return null;
        }
    }

    /**
     * Reports an already granted permission to grant at once; otherwise asks the system, whose
     * answer reaches the activity's onRequestPermissionsResult with the same request code.
     */
    public static void requestPermission(Activity activity, int requestCode, PermissionGrant grant) {
        String permission = permissionOf(requestCode);
        if (permission == null) {
            L.e("PermissionUtils", "unknown request code " + requestCode);
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            grant.onPermissionGranted(requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /** Passes a granted answer for one of the codes above on to grant. */
    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, PermissionGrant grant) {
        if (permissionOf(requestCode) == null) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            grant.onPermissionGranted(requestCode);
        } else {
            L.e("PermissionUtils", "permission denied: " + permissionOf(requestCode));
        }
    }
}
