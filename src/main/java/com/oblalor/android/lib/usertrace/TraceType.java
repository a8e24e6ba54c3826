package com.oblalor.android.lib.usertrace;

/**
 * <p class="note">
 * 用户访问日志的分类。
 * 
 */

public enum TraceType {

    /**
     * 异常访问。
     */
    Exception,

    /**
     * 常规访问。
     */
    Log

}
