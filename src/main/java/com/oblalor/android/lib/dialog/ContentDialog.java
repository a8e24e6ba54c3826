/*
 * Dialog that records the layout resource id passed to setContentView(int) before delegating; the
 * View overload only delegates and leaves the stored id as it was.
 */
package com.oblalor.android.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public final class ContentDialog extends Dialog {

    private int layoutResId;

    @Override
    public void setContentView(final int layoutResId) {
        this.layoutResId = layoutResId;
        super.setContentView(layoutResId);
    }

    @Override
    public void setContentView(final View view) {
        super.setContentView(view);
    }

    public ContentDialog(final Context context) {
        super(context);
    }
}
