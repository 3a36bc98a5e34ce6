package com.mivorio.dev453956.app913139;

import android.net.Uri;

/** Prepares the links that the web screens hand to other apps. */
public final class UriHelper {

    private UriHelper() {
    }

    /** The link goes to the other app as it is; the code names the kind of app it is meant for. */
    public static Uri prepareUri(Uri uri, int code) {
        // The same Uri is returned for every code.
        return uri;
    }

    /** Gives an outside app the link with its scheme in lower case, as intent filters expect. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
