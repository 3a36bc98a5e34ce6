package com.mivorio.dev453956.app913139;

import android.net.Uri;

/** Tests and texts for the links a web screen is asked to load. */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** An app link opens one of this app's screens: mivorio://&lt;screen&gt;/&lt;page&gt;. */
    public static boolean isAppLink(Uri uri) {
        // A case-insensitive test, so "MIVORIO" matches. A link with no scheme is not an app link.
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /** Bundled pages, scripts, inline data and about: pages stay in the WebView. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // These comparisons are case-sensitive, and a link without a scheme gives false.
        return "file".equals(scheme) || "javascript".equals(scheme) || "data".equals(scheme) || "about".equals(scheme);
    }

    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /** Decodes the escapes of a link so a message shows it as it reads. */
    public static String formatForDisplay(String text) {
        return Uri.decode(text);
    }

    /** Turns tel://number into tel:number, the form a dialer expects. */
    public static Uri getDialUri(Uri uri) {
        return Uri.parse("tel:" + uri.getEncodedSchemeSpecificPart().replaceFirst("^//", ""));
    }
}
