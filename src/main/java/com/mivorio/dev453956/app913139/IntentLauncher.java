package com.mivorio.dev453956.app913139;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run, for example once an interstitial ad closes. */
public class IntentLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Runs on the caller's thread, and the activity is held until then.
        activity.startActivity(intent);
    }
}
