// Stand-in for the support library's ListPreference: a framework ListPreference, whose row opens
// its entries and stores the chosen value under its key.
package android.support.v7.preference;

@SuppressWarnings("deprecation")
public class ListPreference extends Preference {

    ListPreference(android.preference.Preference preference) {
        super(preference);
    }

    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
