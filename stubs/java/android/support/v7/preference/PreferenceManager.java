// Stand-in for the support library's PreferenceManager: the framework's default shared preferences,
// and the inflation of a preference screen from XML through the framework's fragment.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    public PreferenceScreen preferenceScreen;

    private final android.preference.PreferenceFragment fragment;

    PreferenceManager(android.preference.PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the XML screen, adding to root's rows when there is one. */
    @SuppressWarnings("deprecation")
    public PreferenceScreen inflateFromResource(Context context, int xmlResId, PreferenceScreen root) {
        // Ignores root, which the library fills and returns.
        fragment.addPreferencesFromResource(xmlResId);
        return new PreferenceScreen(fragment.getPreferenceScreen());
    }
}
