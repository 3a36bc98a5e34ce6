// Stand-in for the support library's Preference: a framework preference under the support name.
package android.support.v7.preference;

@SuppressWarnings("deprecation")
public class Preference {
    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    static Preference of(android.preference.Preference preference) {
        if (preference == null) {
            return null;
        }
        return preference instanceof android.preference.ListPreference ? new ListPreference(preference) : new Preference(preference);
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }

    /** Called when the screen is replaced; the framework preference needs no release. */
    public void onDetached() {
    }
}
