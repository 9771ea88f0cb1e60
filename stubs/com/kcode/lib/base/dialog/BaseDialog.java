// Stand-in for com.kcode.lib.base.dialog.BaseDialog (kcode utility library): a themed Dialog that
// builds its content in init_dialog, called from the constructor.
package com.kcode.lib.base.dialog;

import android.app.Dialog;
import android.content.Context;

public abstract class BaseDialog extends Dialog {

    /** Runs before the subclass constructor's own statements; context is the one passed in. */
    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        init_dialog(context);
    }

    protected abstract void init_dialog(Context context);
}
