package com.oblalor.android.lib.usertrace;

/**
 * 用于保存上报功能的默认值。
 * 
 */
interface UserTraceDefaults {

	/**
	 * recordLimit:日志缓存上限的默认值
	 */
	int recordLimit = UserTraceConfig.defaultRecordLimit;
}
