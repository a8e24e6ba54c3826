package com.oblalor.android.bat.service;

/**
 * Registers this device; the backend answers with its user id.
 */
public final class UserRegisterRequest {

	/**
	 * The device name, or null when the device has none.
	 */
	public String userName;
}
