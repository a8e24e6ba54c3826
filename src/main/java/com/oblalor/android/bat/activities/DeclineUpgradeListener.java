/*
 * Counts a declined upgrade offer, passes the new count to saveInt, and closes the dialog.
 */
package com.oblalor.android.bat.activities;

import android.content.DialogInterface;

import com.oblalor.android.bat.application.BatchGJApplication;

final class DeclineUpgradeListener implements DialogInterface.OnClickListener {
	
	final AndroidBatchActivity activity;

	DeclineUpgradeListener(AndroidBatchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface di, int id) {
		// UpgradeCheckCallback stops offering once this reaches 3; after a third decline the test
		// 3 < 3 fails.
		activity.app.conFalseTimes+= 1;
		BatchGJApplication.saveInt(activity, 
				"PREFERNCE_KEY_CON_FALSE_TIMES", 
				activity.app.conFalseTimes);
		di.dismiss();
	}
}
