/*
 * Static settings that can be changed at run time, read by the reporting code: the HTTP charset
 * and timeout, parameter names, the separator between batched logs, the default row limit and the
 * provider authorities. The static block replaces authority with the public AUTHORITY field of a
 * ProviderConfig class when that class can be loaded, and keeps the default on any exception.
 */
package com.oblalor.android.lib.usertrace;

import java.lang.reflect.Field;

/**
 * <p class="note">
 * 公共配置（字符集、参数键、默认限制条数、公共分隔符、超时配置等）。
 * 
 */
public final class UserTraceConfig {

	/**
	 * charset:字符集
	 */
	public static String charset = "utf-8";

	/**
	 * timeoutMillis:超时配置（毫秒）
	 */
	public static int timeoutMillis = 30 * 1000;

	/**
	 * uidParam:用户参数
	 */
	public static String uidParam = "uid";

	/**
	 * customerIdParam:客户参数
	 */
	public static String customerIdParam = "customerId";

	/**
	 * logParam:上报内容参数
	 */
	public static String logParam = "Log";

	/**
	 * logsParam:批量上报参数
	 */
	public static String logsParam = "log";

	/**
	 * separator:多条上报日志之间的分隔符
	 */
	public static String separator = "|";

	/**
	 * defaultRecordLimit=30:日志默认存储限制条数
	 */
	public static int defaultRecordLimit = 30;

	/**
	 * AUTHORITY:内容提供者的名称
	 */
	public static String authority = "com.oblalor.android.provider.life.usertrace";

	/**
	 * actionAuthority:行为日志内容提供者的名称
	 */
	public static String actionAuthority = "com.oblalor.android.provider.life.action.usertrace";

	/**
	 * 存在 ProviderConfig 时使用其中的 AUTHORITY。
	 */
	static {
		try {
			Class<?> providerClass = Class
					.forName("com.oblalor.android.lib.usertrace.ProviderConfig");
			// getField finds public fields only; a missing class or field throws, and the catch
			// keeps the default authority.
			Field field = providerClass.getField("AUTHORITY");
			// get(null) reads the field as a static field.
			authority = field.get(null).toString();
		} catch (Exception ignore) {
			// 不做处理。
		}
	}
}
