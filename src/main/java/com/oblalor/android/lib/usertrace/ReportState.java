package com.oblalor.android.lib.usertrace;

/**
 * <p class="note">
 * 定义上报状态的类型：待上报，正在上报，已上报。
 * 
 */

enum ReportState {

    /**
     * UnReport：待上报
     */
    UnReport,

    /**
     * Reported：已上报
     */
    Reported,

    /**
     * Reporting：正在上报
     */
    Reporting
}
