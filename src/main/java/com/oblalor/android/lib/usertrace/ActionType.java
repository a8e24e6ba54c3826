package com.oblalor.android.lib.usertrace;

/**
 * <p class="note">
 * 定义用户行为请求类型：添加，上报，移除（删除已上报）。
 * 
 */

enum ActionType {
	/**
	 * ADD：添加
	 */
	ADD,

	/**
	 * REPORT：上报
	 */
	REPORT,

	/**
	 * REMOVE：移除（删除已上报）
	 */
	REMOVE;

}
