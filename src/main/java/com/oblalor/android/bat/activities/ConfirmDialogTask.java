/*
 * Builds and shows a two-button alert dialog, run through runOnUiThread by showUpdateDialog. The
 * caller supplies both listeners, so the same task serves any confirm or cancel choice; here they
 * accept or decline an upgrade.
 */
package com.oblalor.android.bat.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ConfirmDialogTask implements Runnable {
	final AndroidBatchActivity activity;
	final DialogInterface.OnClickListener positiveListener;
	final DialogInterface.OnClickListener negativeListener;

	ConfirmDialogTask(AndroidBatchActivity activity, DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative) {
		this.activity = activity;
		this.positiveListener = positive;
		this.negativeListener = negative;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("message");
		builder.setTitle("提示");
		// Confirm goes to positiveListener and cancel to negativeListener.
		builder.setPositiveButton("确认", positiveListener);
		builder.setNegativeButton("取消", negativeListener);
		builder.create().show();
	}
}
