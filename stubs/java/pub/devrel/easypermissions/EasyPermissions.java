// Stand-in for EasyPermissions (only an AndroidX build is served, which does not fit the support
// library): a plain, small replacement with only the members the app calls.
package pub.devrel.easypermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class EasyPermissions {
    static final String TAG = "EasyPermissions";

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks through the fragment; the rationale is only logged (no rationale dialog here). */
    public static void requestPermissions(Fragment host, String rationale, int requestCode, String... perms) {
        Log.d(TAG, "requestPermissions " + requestCode + ": " + rationale);
        host.requestPermissions(perms, requestCode);
    }

    /**
     * The library hands the results to receivers implementing its callback interfaces; no caller
     * here implements one, so the results are only logged.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            Log.d(TAG, "result " + requestCode + ": " + permissions[i] + " "
                    + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        }
    }
}
