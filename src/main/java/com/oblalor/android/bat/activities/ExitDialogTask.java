/*
 * Shows the exit confirmation dialog, asking whether to quit, when showExitDialog runs it through
 * runOnUiThread. Its confirm and cancel listeners hold this task to reach the activity.
 */
package com.oblalor.android.bat.activities;

import android.app.AlertDialog;

final class ExitDialogTask implements Runnable {
	final AndroidBatchActivity activity;

	ExitDialogTask(AndroidBatchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("您确定要退出？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new ExitConfirmListener(this));
		builder.setNegativeButton("取消", new ExitCancelListener(this));
		builder.create().show();
	}
}
