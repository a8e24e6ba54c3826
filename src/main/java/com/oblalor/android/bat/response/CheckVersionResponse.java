/*
 * Parses the version-check reply, a JSON object whose params hold status, errMessage and a data
 * object with the upgrade details.
 */
package com.oblalor.android.bat.response;

import com.oblalor.android.lib.util.LogUtil;
import com.oblalor.android.lib.util.StreamUtil;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckVersionResponse extends BaseResponse {

	public int clientLogCount;

	public String description;

	public String version;

	public String packageSize;

	public String url;

	public int upgradeDays;

	public static CheckVersionResponse parse(InputStream inputStream) {
		CheckVersionResponse response = new CheckVersionResponse();

		String result = StreamUtil.readString(inputStream);
		if (LogUtil.enabled)
			LogUtil.debug("Parser", "CheckVersionResponse: " + result);

		// A JSONException ends parsing at the failing key: fields read before it keep their values
		// and the rest keep defaults, so a reply without params leaves status -1 and no dialog can
		// be offered.
		try {
			JSONObject json = new JSONObject(result);
			JSONObject params = json.getJSONObject("params");
			response.status = params.optInt("status", -1);
			// optString yields an empty string when the key is absent, replacing the default
			// message from BaseResponse.
			response.errMessage = params.optString("errMessage");
			JSONObject data = params.getJSONObject("data");
			response.url = data.getString("url");
			response.version = data.getString("version");
			response.packageSize = data.getString("packageSize");
			response.description = data.getString("description");
			response.clientLogCount = data.getInt("clientLogCount");
			response.upgradeDays = data.getInt("upgradeDays");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}
}
