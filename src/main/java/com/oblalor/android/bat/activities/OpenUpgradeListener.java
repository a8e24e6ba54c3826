/*
 * Accepts an upgrade offer: it resets the decline count to 0 and passes it to saveInt, so later
 * checks may offer again, then opens the download url with ACTION_VIEW and closes the dialog.
 */
package com.oblalor.android.bat.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.oblalor.android.bat.application.BatchGJApplication;

final class OpenUpgradeListener implements DialogInterface.OnClickListener {
	
	final AndroidBatchActivity activity;

	final String url;

	OpenUpgradeListener(AndroidBatchActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public void onClick (DialogInterface di, int id) {
		activity.app.conFalseTimes = 0;
		BatchGJApplication.saveInt(activity, 
				"PREFERNCE_KEY_CON_FALSE_TIMES", 
				activity.app.conFalseTimes);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivityForResult(intent, 0);
		di.dismiss();
	}
}
