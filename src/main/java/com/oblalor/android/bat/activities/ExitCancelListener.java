/*
 * Handles the cancel button of the exit dialog by dismissing it, leaving the activity and its page
 * as they were.
 */
package com.oblalor.android.bat.activities;

import android.content.DialogInterface;

final class ExitCancelListener implements DialogInterface.OnClickListener {
	final ExitDialogTask exitTask;

	ExitCancelListener(ExitDialogTask exitDialogTask) {
		this.exitTask = exitDialogTask;
	}

	@Override
	public void onClick(DialogInterface di, int id) {
		di.dismiss();
	}
}
