// Stand-in for the support library's AlertDialog: a framework AlertDialog built from the calls this
// app makes, with OK and Cancel as the labels of its positive and negative buttons.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    /** The builder's context (a) and title (f). */
    public static class Params {
        public final Context a;
        public CharSequence f;

        Params(Context context) {
            a = context;
        }
    }

    public static class Builder {
        public final Params a;
        private final Context context;
        private CharSequence message;
        private android.view.View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
            a = new Params(context);
        }

        /** Sets the message. */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Adds the positive button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** Adds the negative button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /** Sets the content view. */
        public Builder a(android.view.View view) {
            this.view = view;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Sets the cancel listener. */
        public Builder a(DialogInterface.OnCancelListener listener) {
            return setOnCancelListener(listener);
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            return apply(new AlertDialog(context));
        }

        protected <D extends AlertDialog> D apply(D dialog) {
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
