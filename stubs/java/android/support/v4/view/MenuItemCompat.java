// Stand-in for the support library's MenuItemCompat: b shows that a refresh is under way by
// disabling the item; a enables it again.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    public static void a(MenuItem item) {
        item.setEnabled(true);
    }

    public static void b(MenuItem item) {
        item.setEnabled(false);
    }
}
