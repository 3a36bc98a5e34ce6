// Stand-in for the support library's MenuItemCompat under the short name the web screens use.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    public static void a(MenuItem item) {
        MenuItemCompat.a(item);
    }

    public static void b(MenuItem item) {
        MenuItemCompat.b(item);
    }
}
