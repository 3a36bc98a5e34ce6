package com.mivorio.dev453956.app913139;

import android.app.Activity;

import java.util.Arrays;

/** Finds a screen's place in the list of top-level screens. */
public final class ActivityIdResolver {

    private ActivityIdResolver() {
    }

    /** The index of the activity's class in activity_000_classes, or -1 when it is not listed. */
    public static int getActivityId(Activity activity) {
        // The match uses the simple class name only, so two activities with the same simple name
        // in different packages get the same index.
        return Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(activity.getClass().getSimpleName());
    }

    /** The title of the screen at that index of activity_000_classes, or the activity's own title. */
    public static String getActivityName(Activity activity, int activityId) {
        String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
        if (activityId < 0 || activityId >= classNames.length) {
            return activity.getTitle().toString();
        }
        // The title is looked up by name, so every listed class needs a string resource
        // "<name>_activity_title"; for example "MainActivity" needs "MainActivity_activity_title".
        return activity.getString(activity.getResources().getIdentifier(
                classNames[activityId] + "_activity_title", "string", activity.getPackageName()));
    }
}
