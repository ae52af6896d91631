// Stand-in for the support library's AlertDialog: only the nested Builder members this app
// calls (kept under their obfuscated letters), wrapping android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Title. */
        public Builder a(int titleRes) {
            builder.setTitle(titleRes);
            return this;
        }

        /** Content view. */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** Positive button, labelled OK. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Cancel listener. */
        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Message. */
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Negative button, labelled Cancel. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Create. */
        public android.app.AlertDialog c() {
            return builder.create();
        }
    }
}
