/*
 * Outcome of a trace operation; uri and userTrace are set only by a successful insert.
 */
package com.oblalor.android.lib.usertrace;

import android.net.Uri;

/**
 * <p class="note">
 * 插入操作的结果，包含成功状态、记录的Uri和日志内容。
 * 
 */

final class InsertResult {

    protected boolean success = false;

    protected Uri uri;

    protected String userTrace;
}
