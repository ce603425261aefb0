// Stand-in for Crashlytics (the crash service is not served here): a plain Kit that does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
