// Stand-in for Crashlytics Answers (the analytics service is not served here): a plain, small
// replacement; events are logged with tag "Answers", nothing is sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
