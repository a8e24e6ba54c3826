/*
 * Parses the registration reply, a flat JSON object with userid and an optional error.
 */
package com.oblalor.android.bat.response;

import com.oblalor.android.lib.util.LogUtil;
import com.oblalor.android.lib.util.StreamUtil;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserRegisterResponse extends BaseResponse {

	public String userId;

	public static UserRegisterResponse parse(InputStream inputStream) {
		UserRegisterResponse response = new UserRegisterResponse();

		String result = StreamUtil.readString(inputStream);
		if (LogUtil.enabled)
			LogUtil.debug("Parser", "UserRegisterResponse: " + result);

		try {
			JSONObject json = new JSONObject(result);

			response.errMessage = json.optString("error");
			response.userId = json.getString("userid");
			// status becomes 0 only after userid was read, so a reply without it keeps status -1
			// and UserIdCallback stores no id.
			response.status = 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;

	}

}
