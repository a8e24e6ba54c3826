/*
 * Sends report parameters to a url and returns the HTTP status code, or -1 when no response was
 * received. send skips the request when NetworkUtil reports no network. execute builds a
 * DefaultHttpClient, applies NetworkUtil's configuration and the configured connection timeout,
 * and posts the parameters as a form body in UserTraceConfig.charset, or sends a GET when params
 * is null. IOException and NullPointerException are logged, and the result stays -1.
 */
package com.oblalor.android.lib.usertrace;

import android.content.Context;
import android.util.Log;

import com.oblalor.android.lib.net.NetworkUtil;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * <p class="note">
 * 上报的实现类。
 * 
 */

final class TraceHttpClient {

	/**
	 * <p class="note">
	 * <b>发送并处理返回结果。
	 * 
	 * @param context
	 *            操作对象 。
	 * @param url
	 *            链接。
	 * @param params
	 *            请求参数。
	 * @return 发送结果。
	 */

	protected static int send(final Context context, final String url,
			final List params) {
		int code = -1;
		if (NetworkUtil.isNetworkAvailable(context)) {
			code = execute(context, url, params);
		} else {
			Log.d("HttpRequest", "Network is not available.");
		}
		return code;
	}

	/**
	 * <p class="note">
	 * 执行请求到远程服务端。
	 * 
	 * @param context
	 *            操作对象 。
	 * @param url
	 *            链接。
	 * @param params
	 *            请求参数。
	 * @return 服务端返回的代码。
	 */
	private static int execute(final Context context, final String url,
			final List params) {
		int code = -1;
		HttpClient httpClient = new DefaultHttpClient();
		NetworkUtil.configureHttpClient(context, httpClient);
		// timeoutMillis, 30000 by default, limits only the time spent connecting.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),UserTraceConfig.timeoutMillis/* 超时配置 */);
		HttpResponse response;
		try {
			HttpUriRequest request;
			if (params == null) {
				request = new HttpGet(url);
			} else {
				HttpPost post = new HttpPost(url);
				// The form entity encodes each name and value in the configured charset.
				post.setEntity(new UrlEncodedFormEntity(params,UserTraceConfig.charset));
				request = post;
			}
			response = httpClient.execute(request);
			// A null response gives -1, the same value as a failed request.
			if (response != null) {
				StatusLine sl = response.getStatusLine();
				code = sl.getStatusCode();
			} else {
				code = -1;
			}
		} catch (IOException ioe) {
			Log.e("HttpRequest", "Failed Report Log!" + url, ioe);
		} catch (NullPointerException npe) {
			Log.e("HttpRequest", "Failed Report Log!" + url, npe);
		}

		return code;
	}
}
