/*
 * Turns each request object into a form-encoded POST to the backend. Each post overload copies the
 * request's fields into name-value pairs and passes them, with a method name, to send. send builds
 * the address from RequestFactory.backendUrl and adds the client's identity headers from resources
 * and AppHelper. It then enqueues the request on the shared RequestDispatcher with the caller's
 * listener.
 */
package com.oblalor.android.bat.service;

import android.content.Context;

import com.android.bat.shzgzbd.R;
import com.oblalor.android.GJApplication;
import com.oblalor.android.data.AppHelper;
import com.oblalor.android.lib.network.RequestDispatcher;
import com.oblalor.android.lib.network.RequestFactory;
import com.oblalor.android.lib.network.ResultListener;
import com.oblalor.android.lib.network.ServiceRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the shell's requests to the backend at RequestFactory.backendUrl through the request
 * queue; the listener gets the ServiceRequest with its result stream.
 */
public final class ServiceProtocol {

	/**
	 * Domain of the cookies set for the page.
	 */
	public static String fallbackDomain = ".service.example";

	public static void post(UserRegisterRequest request, ResultListener callback) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A null name is left out of the form entirely rather than sent empty.
		if (request.userName != null) {
			params.add(new BasicNameValuePair("userName", request.userName));
		}
		send("UserRegister", params, callback);
	}

	public static void post(CheckVersionRequest request, ResultListener callback) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// All four fields are added whether or not they are null.
		params.add(new BasicNameValuePair("platform", request.platform));
		params.add(new BasicNameValuePair("screenWidth", request.screenWidth));
		params.add(new BasicNameValuePair("channel", request.channel));
		params.add(new BasicNameValuePair("checkType", request.checkType));
		send("CheckVersion", params, callback);
	}

	private static void send(String method, List<NameValuePair> params, ResultListener callback) {
		Context context = GJApplication.getAppContext();
		// The method name is appended as is, e.g. a backendUrl ending in "/" plus "UserRegister"
		// gives ".../UserRegister".
		HttpPost post = new HttpPost(RequestFactory.backendUrl + method);
		post.addHeader("customerId", context.getString(R.string.customerId));
		post.addHeader("clientAgent", AppHelper.getClientAgent(context));
		post.addHeader("versionId", context.getString(R.string.versionId));
		post.addHeader("model", context.getString(R.string.model));
		// The userId header carries the per-install UUID from AppHelper, not a backend user id.
		post.addHeader("userId", AppHelper.getUuid(context));
		post.addHeader("agency", AppHelper.getAgencyId());
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ServiceRequest request = new ServiceRequest(1, post);
		// The listener is attached before enqueueing, so it is in place by the time the dispatcher
		// can run the request.
		request.setListener(callback);
		RequestDispatcher.getInstance().enqueue(request);
	}
}
