/*
 * Builds the cookie string from a required name and value, plus an optional path and domain set
 * after construction.
 */
package com.oblalor.android.bat.service;

/**
 * A cookie in the form CookieManager.setCookie takes: "name=value; path=...; domain=...".
 */
public final class Cookie {

	private final String name;

	private final String value;

	private String path;

	private String domain;

	public Cookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public String toString() {
		// A null part is skipped, e.g. name "sid", value null and path "/" give "sid=; path=/".
		StringBuilder sb = new StringBuilder(name).append('=');
		if (value != null) {
			sb.append(value);
		}
		if (path != null) {
			sb.append("; path=").append(path);
		}
		if (domain != null) {
			sb.append("; domain=").append(domain);
		}
		return sb.toString();
	}
}
