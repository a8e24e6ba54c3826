/*
 * Handles the registration reply sent from onCreate when no user id exists; its deliver step
 * starts the version check.
 */
package com.oblalor.android.bat.activities;

import com.oblalor.android.bat.application.BatchGJApplication;
import com.oblalor.android.bat.response.UserRegisterResponse;
import com.oblalor.android.lib.network.CallbackHandler;
import com.oblalor.android.lib.network.ServiceRequest;

import java.io.InputStream;

final class UserIdCallback extends CallbackHandler {
	final AndroidBatchActivity activity;

	UserIdCallback(AndroidBatchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void deliver() {
		activity.reportScreenInfo();
	}

	@Override
	public void onResult(ServiceRequest request) {
		// Once the activity is destroyed nothing runs, neither the page load nor super.onResult.
		if (activity.active) {
			if (request.resultCode == 0) {
				final UserRegisterResponse response = UserRegisterResponse
						.parse((InputStream) request.result);
				// On status 0 the id goes into the shared properties, which syncCookie reads for
				// the cookie, then to saveString and to the application.
				if (response.status == 0) {
					BatchGJApplication.properties.put("userid", response.userId);

					if (activity.app == null) {
						activity.app = (BatchGJApplication) activity
								.getApplication();
					}

					BatchGJApplication.saveString(activity,
							"PREFERNCE_KEY_USERID", response.userId);

					activity.app.userId = response.userId;
				}
			}

			// The page load is posted whether or not registration succeeded, so a failed reply
			// still shows the page, with whatever userid property exists.
			activity.runOnUiThread(new LoadUrlTask(this));
			super.onResult(request);
		}
	}
}
