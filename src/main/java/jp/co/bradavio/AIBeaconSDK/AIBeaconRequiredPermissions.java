/*
 * Works out which runtime permissions a beacon feature needs for an integer mode, requests the
 * missing ones through AIUtils, and reads the answer. get(mode) is the list the other methods
 * build on. contains tests an array against it, requestPermission asks AIUtils which of its
 * entries are not granted and requests them, and conclusion reads the returned permissions and
 * grantResults. All members are static and hold no state.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class AIBeaconRequiredPermissions {

    /**
     * Mode 0 depends on API level. On exactly Q it includes background location; on S and above it
     * is coarse, fine and BLUETOOTH_SCAN; on R and below Q it is coarse and fine only. Mode 1 is
     * fine location only, and any other mode needs nothing.
     */
    static String[] get(int mode) {
        switch (mode) {
            case 0: {
                return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ?
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        } :
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                                new ArrayList<String>(Arrays.asList(
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                )) {{
                                    // The anonymous ArrayList subclass adds BLUETOOTH_SCAN after
                                    // the two location entries before converting to an array, so
                                    // on API 31 the result is [coarse, fine, BLUETOOTH_SCAN].
                                    add(Manifest.permission.BLUETOOTH_SCAN);
                                }}.toArray(new String[0]) :
                                new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                };
            }
            case 1: {
                return new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            }
            default: {
                return new String[0];
            }
        }
    }

    /**
     * True when every entry of get(mode) appears in permissions, regardless of order or extra
     * entries. An unknown mode gives an empty list and so returns true.
     */
    static boolean contains(int mode, String[] permissions) {
        for (String name : get(mode)) {
            if (!(Arrays.asList(permissions).contains(name))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when nothing needs requesting. Otherwise it starts a request and returns false,
     * and the outcome is later judged by conclusion.
     */
    static boolean requestPermission(Context context, int mode) {
        String[] notGrantPermissions = new String[0];
        // For mode 0 on Q and above, the flag is set when AIUtils.checkPermission returns true for
        // coarse or fine. In that case notGrantPermissions stays empty and the method returns true
        // without requesting. The list is computed only when that call returns false for both and
        // also for background location.
        if (mode == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] locationPermissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            boolean isNotGrantedOne = false;
            for (String permission : locationPermissions) {
                if (AIUtils.checkPermission(context, permission)) {
                    isNotGrantedOne = true;
                    break;
                }
            }
            if (!isNotGrantedOne && !AIUtils.checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                notGrantPermissions = AIUtils.getNotGrantedPermissions(context, AIBeaconRequiredPermissions.get(mode));
            }
        } else {
            notGrantPermissions = AIUtils.getNotGrantedPermissions(context, AIBeaconRequiredPermissions.get(mode));
        }
        if (notGrantPermissions.length > 0) {
            // Background location is not requested together with the others from Android 11 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<String> permissionList = new ArrayList<>();
                for (String permission : notGrantPermissions) {
                    if (!permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        permissionList.add(permission);
                    }
                }
                notGrantPermissions = permissionList.toArray(new String[0]);
            }
            // The request is made even if filtering left the array empty, and false is returned
            // either way.
            AIUtils.requestPermission(context, notGrantPermissions, mode, null, null);
            return false;
        }

        AILog.d("all necessary permissions granted");
        return true;
    }

    /**
     * permissions is indexed by position in grantResults, so the two arrays must line up. For mode
     * 0 on Q and above, any one of background, coarse, fine or BLUETOOTH_SCAN being granted gives
     * true; the branches differ only in the log line. For example, [coarse, fine] with [GRANTED,
     * DENIED] gives true. Below Q and for mode 1 every entry must be granted, and an unknown mode
     * gives false.
     */
    static boolean conclusion(int mode, String[] permissions, int[] grantResults) {
        switch (mode) {
            case 0: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ArrayList<String> grantedPermissions = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            grantedPermissions.add(permissions[i]);
                        }
                    }
                    if (grantedPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        AILog.d("'ACCESS_BACKGROUND_LOCATION' permission granted");
                    } else if (grantedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                            grantedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        AILog.d("'ACCESS_COARSE_LOCATION' or 'ACCESS_FINE_LOCATION' permissions granted");
                    } else if (grantedPermissions.contains(Manifest.permission.BLUETOOTH_SCAN)) {
                        AILog.d("'BLUETOOTH_SCAN' permissions granted");
                    } else {
                        AILog.d("'ACCESS_COARSE_LOCATION' and 'ACCESS_FINE_LOCATION' and 'ACCESS_BACKGROUND_LOCATION' permissions was not granted");
                        if (AIBeaconManager.sharedInstance().isDebugEnabled) {
                            AILog.w("[DEBUG] 'ACCESS_COARSE_LOCATION' and 'ACCESS_FINE_LOCATION' and 'ACCESS_BACKGROUND_LOCATION' permissions was not granted.", -1);
                        }
                        return false;
                    }
                } else {
                    return AIUtils.isAllGrantedPermissions(permissions, grantResults);
                }
                // A granted case leaves the switch here and reaches the final return true.
                break;
            }
            case 1: {
                return AIUtils.isAllGrantedPermissions(permissions, grantResults);
            }
            default: {
                return false;
            }
        }

        return true;
    }
}
