// Stand-in for the support library's PreferenceFragmentCompat, built on the framework's
// PreferenceFragment, which lists the screen's rows and runs their dialogs. Its short-named fields
// are the ones the app's fragment reads and writes: a_4 the preference manager, d_3 the context,
// b "has a screen", c "list is ready", and e the handler whose message 1 shows the screen.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    protected PreferenceManager a_4;
    protected Context d_3;
    protected boolean b;
    protected boolean c;
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                showScreen();
            }
        }
    };

    /** Builds the preference screen. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager(this);
        a();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b) {
            showScreen();
        }
        c = true;
    }

    private void showScreen() {
        if (a_4.c != null) {
            setPreferenceScreen((android.preference.PreferenceScreen) a_4.c.preference);
        }
    }

    /** The screen that the manager holds. */
    public PreferenceScreen b() {
        return a_4.c;
    }

    /** The preference with that key, or null. */
    public Preference a(CharSequence key) {
        return a_4.c == null ? null : a_4.c.c(key);
    }
}
