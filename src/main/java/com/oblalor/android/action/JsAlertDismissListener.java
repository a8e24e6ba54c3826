/*
 * Confirm-button listener for alerts from ActionChromeClient. It dismisses the dialog and then
 * finishes the activity, so acknowledging any page alert leaves the screen.
 */
package com.oblalor.android.action;

import android.content.DialogInterface;

final class JsAlertDismissListener implements DialogInterface.OnClickListener
{
    final ActionChromeClient chromeClient;

    JsAlertDismissListener(final ActionChromeClient chromeClient) {
        super();
        this.chromeClient = chromeClient;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        this.chromeClient.activity.finish();
    }
}
