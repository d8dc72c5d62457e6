/*
 * Stand-in for Nammu, which is not served: only the members this app calls. askForPermission checks
 * the permissions with ContextCompat; when one is missing it asks for all of them with
 * ActivityCompat.requestPermissions and keeps the callback under the request code. As with the
 * library, the activity forwards its onRequestPermissionsResult to onRequestPermissionsResult here,
 * which reports granted only when every permission was granted.
 */
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class Nammu {
    private static final Map<Integer, PermissionCallback> requests = new HashMap<>();
    private static int nextCode = 1;

    public static void askForPermission(Activity activity, String[] permissions, PermissionCallback callback) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.permissionGranted();
            return;
        }
        int code = nextCode;
        nextCode = nextCode % 255 + 1;
        requests.put(code, callback);
        ActivityCompat.requestPermissions(activity, permissions, code);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = requests.remove(requestCode);
        if (callback == null) {
            return;
        }
        // an empty result means the request was interrupted
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
