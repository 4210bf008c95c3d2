/*
 * A Dialog subclass that adds nothing and only passes the context through.
 */
package net.hiddenscreen.views;

import android.app.Dialog;
import android.content.Context;

/** A plain dialog. */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }
}
