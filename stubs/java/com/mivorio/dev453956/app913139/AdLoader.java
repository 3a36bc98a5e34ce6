// Ad-service stand-in: no ad network is reached, so a banner container stays empty and an
// interstitial shows nothing and goes straight on to what it was to open.
package com.mivorio.dev453956.app913139;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPosition position) {
    }

    /** Nothing is counted between interstitials, so there is nothing to reset. */
    public static void reset() {
    }

    public static void showInterstitial(Activity activity, IntentLauncher launcher) {
        launcher.run();
    }
}
