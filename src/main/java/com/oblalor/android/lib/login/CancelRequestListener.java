/*
 * Cancels the progress dialog's request by raising requestSeq, so an answer tagged with the old
 * value is ignored, then finishes the activity.
 */
package com.oblalor.android.lib.login;

import android.content.DialogInterface;

/**
 * 进度对话框取消时的处理
 */
final class CancelRequestListener implements
		DialogInterface.OnCancelListener {
	final LoginAllActivity activity;


	CancelRequestListener(LoginAllActivity self) {
		activity = self;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.requestSeq ++;
        activity.finish();
	}
}
