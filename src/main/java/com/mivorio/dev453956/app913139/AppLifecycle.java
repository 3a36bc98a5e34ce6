package com.mivorio.dev453956.app913139;

import android.app.Activity;
import android.util.Log;

/** Records the app's screens as they stop. */
public final class AppLifecycle {

    private AppLifecycle() {
    }

    /**
     * This only writes a log line and keeps no state.
     */
    public static void onActivityStop(Activity activity) {
        Log.i("AppLifecycle", "Stopped " + activity.getClass().getSimpleName());
    }
}
