package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog and its builder under the obfuscated names the
 * players use ({@code c} and {@code c.a_2}); it is a real {@link AlertDialog}.
 */
public class c extends AlertDialog {

    public c(Context context) {
        super(context);
    }

    /**
     * Builder: {@code b(String)} sets the message, {@code a(View)} the content, {@code a(listener)}
     * the OK button, {@code b(listener)} the Cancel button, {@code a(cancelListener)} what a cancel
     * does, {@code a()} makes the dialog cancellable, and {@code b()} creates the dialog.
     */
    public static class a_2 {

        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a() {
            cancelable = true;
            return this;
        }

        public a_2 a(View view) {
            this.view = view;
            return this;
        }

        public a_2 a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public a_2 b(String message) {
            this.message = message;
            return this;
        }

        public a_2 b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public c b() {
            c dialog = new c(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negative);
            }
            dialog.setCancelable(cancelable || cancelListener != null);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
