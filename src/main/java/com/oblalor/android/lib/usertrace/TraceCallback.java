package com.oblalor.android.lib.usertrace;

import android.net.Uri;

/**
 * <p class="note">
 * 数据库操作的回调函数，包含添加和上报操作。
 * 
 */

public interface TraceCallback {

    /**
     * <p class="note">
     * 添加操作后的回调函数。
     * 
     * @param success
     *            操作是否成功：<br/>
     *            true:操作成功<br/>
     *            false:操作失败。
     * @param userTrace
     *            记录内容。
     * @param recordUri
     *            记录的Uri。
     * @param unReportSize
     *            未上报的条目数。
     */
    void onInsertResult(boolean success, String userTrace, Uri recordUri, int unReportSize);

    /**
     * <p class="note">
     * 上报后的回调函数。
     * 
     * @param success
     *            上报是否成功：<br/>
     *            true：上报成功<br/>
     *            false：上报失败<br/>
     * @param userTraces
     *            多条记录。<br/>
     *            标准上报则为{traceMessage};<br/>
     *            当填充traceMessage为null时，默认上报全部，返回数组为所有上报的日志记录。
     * @param recordUris
     *            记录的Uri。<br/>
     *            标准上报为{logUri};<br/>
     *            当填充traceMessage为null时，默认上报全部，返回数组为所有上报的记录的Uri。
     */
    void onReportResult(boolean success, String[] userTraces, Uri[] recordUris);
}
