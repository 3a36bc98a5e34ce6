// Stand-in for the support library's PreferenceFragmentCompat, built on the framework's
// PreferenceFragment, which lists the screen's rows and runs their dialogs. Its fields are the ones
// the app's fragment reads and writes; the handler's MSG_BIND_PREFERENCES shows the screen.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    protected static final int MSG_BIND_PREFERENCES = 1;
    protected PreferenceManager preferenceManager;
    protected Context styledContext;
    protected boolean havePrefs;
    protected boolean initDone;
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == MSG_BIND_PREFERENCES) {
                showScreen();
            }
        }
    };

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styledContext = getActivity();
        preferenceManager = new PreferenceManager(this);
        // rootKey is always null here; the library passes the root key from the fragment's
        // arguments when one is set.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (havePrefs) {
            showScreen();
        }
        initDone = true;
    }

    private void showScreen() {
        if (preferenceManager.preferenceScreen != null) {
            setPreferenceScreen((android.preference.PreferenceScreen) preferenceManager.preferenceScreen.preference);
        }
    }

    /** The screen that the manager holds. */
    public PreferenceScreen b() {
        return preferenceManager.preferenceScreen;
    }

    /** The preference with that key, or null. */
    public Preference a(CharSequence key) {
        return preferenceManager.preferenceScreen == null ? null : preferenceManager.preferenceScreen.findPreference(key);
    }
}
