package com.oblalor.android.lib.usertrace;

/**
 * Tasks are Runnables started on their own thread; the setters must be called before start.
 */
interface TraceTask extends Runnable {

	/**
	 * <p class="note">
	 * 设置结果回调接口。
	 * 
	 * @param callback
	 *            结果回调接口。
	 */
	void setCallback(TraceCallback callback);

	/**
	 * <p class="note">
	 * 设置请求类型：包含REPORT,ADD,REMOVE三种类型，默认常量：ADD。
	 * 
	 * @param actionType
	 *            请求类型。
	 */
	void setActionType(ActionType actionType);

	/**
	 * <p class="note">
	 * 设置操作的日志记录。
	 * 
	 * @param record
	 *            日志记录。
	 */
	void setRecord(TraceRecord record);

}
