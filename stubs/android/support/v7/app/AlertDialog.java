// Stand-in for the support library's AlertDialog: only the nested Builder members this app
// calls, wrapping android.app.AlertDialog.Builder. The two buttons take no label: they are
// labelled OK and Cancel.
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
        public Builder setTitle(int titleRes) {
            builder.setTitle(titleRes);
            return this;
        }

        /** Content view. */
        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        /** Positive button, labelled OK. */
        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Cancel listener. */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Message. */
        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Negative button, labelled Cancel. */
        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Create. */
        public android.app.AlertDialog create() {
            // Returns the framework dialog; the support Builder returns a support AlertDialog.
            return builder.create();
        }
    }
}
