/*
 * Stand-in for the support library's alert dialog under its short name android.support.v7.app.c;
 * its builder c.a hands on to the framework android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class c {
    public static class a extends android.app.AlertDialog.Builder {
        public a(Context context) {
            super(context);
        }

        /** The title. */
        public a a(String title) {
            setTitle(title);
            return this;
        }

        /** No caller shows this member's work: it does nothing. */
        public a a() {
            return this;
        }

        /** No caller shows this member's work: it does nothing. */
        public a b() {
            return this;
        }

        /** The positive button. */
        public a a(int textId, DialogInterface.OnClickListener listener) {
            setPositiveButton(textId, listener);
            return this;
        }

        /** The negative button. */
        public a b(int textId, DialogInterface.OnClickListener listener) {
            setNegativeButton(textId, listener);
            return this;
        }

        /** Creates the dialog. */
        public android.app.AlertDialog c() {
            return create();
        }
    }
}
