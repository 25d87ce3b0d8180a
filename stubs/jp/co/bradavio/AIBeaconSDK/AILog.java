// Stand-in for the beacon SDK's logger (not served).
package jp.co.bradavio.AIBeaconSDK;

import android.util.Log;

final class AILog {
    private static final String TAG = "AIBeacon";

    static void d(String message) {
        Log.d(TAG, message);
    }

    static void w(String message, int code) {
        Log.w(TAG, message + " (" + code + ")");
    }
}
