package com.mivorio.dev453956.app913139;

import android.app.Application;
import android.content.Context;

/** Keeps the application context for the helpers that are called without one. */
public class MivorioApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service, so helpers reading context
        // from those see it set.
        context = this;
    }
}
