// Stand-in for the support library's AlertDialog under the short name the web screens use; its
// builder is c.a.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a extends AlertDialog.Builder {
        private final Context context;

        public a(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public a b(CharSequence message) {
            super.b(message);
            return this;
        }

        @Override
        public a a(DialogInterface.OnClickListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public a b(DialogInterface.OnClickListener listener) {
            super.b(listener);
            return this;
        }

        @Override
        public a a(DialogInterface.OnCancelListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public c a() {
            return apply(new c(context));
        }
    }
}
