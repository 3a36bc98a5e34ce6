package com.mivorio.dev453956.app913139;

import android.app.Activity;

import java.util.Arrays;

/** Finds a screen's place in the list of top-level screens. */
public final class ActivityIdResolver {

    private ActivityIdResolver() {
    }

    /** The index of the activity's class in activity_000_classes, or -1 when it is not listed. */
    public static int getActivityId(Activity activity) {
        return Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(activity.getClass().getSimpleName());
    }
}
