// Stand-in for Fabric (the crash and analytics service is not served here): a plain, small
// replacement; starting kits only logs them, nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) Log.d("Fabric", "with: " + kit.getClass().getSimpleName());
    }
}
