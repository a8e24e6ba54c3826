package com.oblalor.android.bat.service;

/**
 * Reports the screen and asks for the newest version; the client's own version goes in the
 * versionId header.
 */
public final class CheckVersionRequest {

	final String platform;

	final String screenWidth;

	final String channel;

	final String checkType;

	/**
	 * Every field is posted as given. Unlike userName in UserRegisterRequest, none is skipped when
	 * null.
	 */
	public CheckVersionRequest(String platform, String screenWidth, String channel, String checkType) {
		this.platform = platform;
		this.screenWidth = screenWidth;
		this.channel = channel;
		this.checkType = checkType;
	}
}
