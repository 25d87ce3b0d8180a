// Stand-in for the beacon SDK's permission helpers (not served).
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists ungranted permissions, requests them only from an Activity (code 5120 plus mode), and
 * accepts results only when lengths match, none is empty, and every one grants.
 */
final class AIUtils {
    static final int PERMISSION_REQUEST_CODE = 5120;

    static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    static String[] getNotGrantedPermissions(Context context, String[] permissions) {
        List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermission(context, permission)) {
                notGranted.add(permission);
            }
        }
        return notGranted.toArray(new String[0]);
    }

    static void requestPermission(Context context, String[] permissions, int mode, String title, String message) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, permissions, PERMISSION_REQUEST_CODE + mode);
        }
    }

    static boolean isAllGrantedPermissions(String[] permissions, int[] grantResults) {
        if (permissions.length == 0 || permissions.length != grantResults.length) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
