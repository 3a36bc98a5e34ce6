package com.mivorio.dev453956.app913139;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Builds and starts the intents for links that leave the WebView. */
public final class IntentFactory {

    private IntentFactory() {
    }

    /** Throws ActivityNotFoundException when no app can view the URL. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens mivorio://&lt;screen&gt;/&lt;page&gt;: starts that screen of this app with the page as its
     * NAVIGATION_PAGE. Returns false when the app has no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        try {
            // Only checks that the activity is declared; an unknown name returns false before
            // anything starts.
            activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        String page = uri.getPath();
        // A path of "/" is passed on as it is.
        if (page != null && !page.isEmpty()) {
            intent.putExtra("com.mivorio.dev453956.app913139.NAVIGATION_PAGE", page);
        }
        activity.startActivity(intent);
        return true;
    }

    /** sms:number?body=text becomes a message to that number with the text filled in. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Limit 2 keeps any further "?" inside the query.
        String[] parts = uri.getSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, parts[0], null));
        if (parts.length > 1) {
            for (String parameter : parts[1].split("&")) {
                if (parameter.startsWith("body=")) {
                    // substring(5) drops "body="; Uri.decode turns %20 into a space. When body
                    // appears twice, the last one wins.
                    intent.putExtra("sms_body", Uri.decode(parameter.substring(5)));
                }
            }
        }
        return intent;
    }
}
