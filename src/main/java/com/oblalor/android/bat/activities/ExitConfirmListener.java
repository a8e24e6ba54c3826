/*
 * Handles the confirm button of the exit dialog: it closes the dialog, destroys the activity's
 * WebView and finishes the activity.
 */
package com.oblalor.android.bat.activities;

import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
	final ExitDialogTask exitTask;

	ExitConfirmListener(ExitDialogTask exitDialogTask) {
		this.exitTask = exitDialogTask;
	}

	@Override
	public void onClick(DialogInterface di, int id) {
		di.dismiss();
		exitTask.activity.webView.destroy();
		exitTask.activity.finish();
	}
}
