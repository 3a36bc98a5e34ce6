// Stand-in for the support library's PreferenceScreen: a framework PreferenceScreen.
package android.support.v7.preference;

@SuppressWarnings("deprecation")
public final class PreferenceScreen extends Preference {

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        super(screen);
    }

    /** The preference with that key, or null. */
    public Preference findPreference(CharSequence key) {
        return of(((android.preference.PreferenceScreen) preference).findPreference(key));
    }
}
