/*
 * A Media3 retry policy built on the default one. A 404 response found in the load exception gets
 * a fixed 750 ms delay, and every other error uses the default delay. Loads of every data type get
 * a minimum retry count of six.
 */
package com.dorrilin.emby.player

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Emby 流媒体专用重试策略：
 * - HTTP 404：errorCount ≤ 6 时以固定 750ms 退避重试，超过后不再重试
 * - 其他错误走 super 的默认退避
 * - 所有数据类型至少重试 6 次
 */
@UnstableApi
internal class EmbyLoadErrorHandlingPolicy : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val underlying: HttpDataSource.InvalidResponseCodeException? = findInvalidResponseCode(loadErrorInfo.exception)
        if (underlying != null && underlying.responseCode == 404) {
            // For example, errorCount 6 still waits 750 ms; errorCount 7 returns C.TIME_UNSET,
            // which tells Media3 not to retry.
            return if (loadErrorInfo.errorCount <= 6) 750L else C.TIME_UNSET
        }
        return super.getRetryDelayMsFor(loadErrorInfo)
    }

    /**
     * Both branches return 6.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int =
        when (dataType) {
            C.DATA_TYPE_MEDIA -> 6   // 媒体段：至少 6 次
            else -> 6                 // 其他数据类型也给 6 次，与媒体段一致
        }
}
