/*
 * Handles the version-check reply started by reportScreenInfo. A successful reply is parsed, kept
 * on the application, and its upgradeDays passed to saveInt; the upgrade dialog is offered only
 * when status is 1, enough whole days have passed since the last offer and fewer than three offers
 * were declined.
 */
package com.oblalor.android.bat.activities;

import com.oblalor.android.bat.application.BatchGJApplication;
import com.oblalor.android.bat.response.CheckVersionResponse;
import com.oblalor.android.lib.network.CallbackHandler;
import com.oblalor.android.lib.network.ServiceRequest;

import java.io.InputStream;

final class UpgradeCheckCallback extends CallbackHandler {

	final AndroidBatchActivity activity;

	UpgradeCheckCallback(AndroidBatchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(ServiceRequest request) {

		if (activity.active && request.resultCode == 0) {
			final CheckVersionResponse response = CheckVersionResponse
					.parse((InputStream) request.result);

			if (activity.app == null) {
				activity.app = (BatchGJApplication) activity.getApplication();
			}
			activity.app.store = response;
			BatchGJApplication.saveInt(activity, "PREFERNCE_KEY_UPGREAD_DAYS", 
					response.upgradeDays);
			if (response.status == 1) {
				// Integer division counts whole days: an offer made 3 days and 5 hours ago gives
				// 3, which meets upgradeDays 3 but not 4.
				if ((System.currentTimeMillis() - activity.app.lastUpdateNotify)
						/ (1000 * 60 * 60 * 24) >= response.upgradeDays
						&& activity.app.conFalseTimes < 3) {

					activity.showUpdateDialog(response.url);
				}
			}
		}
	}

	@Override
	public void deliver() {
	}
}
