// Stand-in for the support library's ViewCompat under its short name: c posts an invalidate for the
// next animation frame.
package android.support.v4.view;

import android.view.View;

public final class r {

    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
