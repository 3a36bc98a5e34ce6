// Ad-service stand-in: no ad network is reached, so a banner container stays empty.
package com.mivorio.dev453956.app913139;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPosition position) {
    }
}
