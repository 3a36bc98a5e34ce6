// Stand-in for the support library's ViewCompat: postInvalidateOnAnimation posts an invalidate for
// the next animation frame.
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
