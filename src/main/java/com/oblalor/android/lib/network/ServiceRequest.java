/*
 * Mutable record for one HTTP call, filled in by worker, parser and error threads, that also acts
 * as the queue's comparator.
 */
package com.oblalor.android.lib.network;

import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public final class ServiceRequest implements Comparator {
	public ResultListener listener;

	public HttpUriRequest request;

	public int priority = 0;

	public int retryCount = 0;

	public boolean useCache = false;

	public String cacheKey;

	public boolean finished = false;

	/**
	 * 0 on success; 1 for connection or I/O errors, 2 for other non-200 status, 3 for timeouts, 5
	 * for 304.
	 */
	public int resultCode = 0;

	public String errorMessage = "";

	public HttpResponse response;

	public Object result;

	public int startTime = 0;

	public int endTime = 0;

	public Object tag;

	public ServiceRequest() {
	}

	/**
	 * Priority 100 places these requests after any with a lower value.
	 */
	public ServiceRequest(int retryCount, HttpUriRequest request) {
		this.retryCount = retryCount;
		this.cacheKey = null;
		this.request = request;
		this.priority = 100;
		this.result = null;
	}

	public final void setListener(ResultListener listener) {
		this.listener = listener;
	}

	// Lower priority values come first in the queue.
	public final int compare(Object first, Object second) {
		return ((ServiceRequest) first).priority
				- ((ServiceRequest) second).priority;
	}
}
