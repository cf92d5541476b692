/*
 * Turns a throwable into a short Chinese UI label: the private classifier reduces it to a
 * ScreenFailureKind, the login, probe and content-load mappers each switch over that kind, and the
 * save-failure helper prefixes the probe label. The classifier has no branch for cancellation, so
 * rethrowIfCancellation must run before any mapper for cancellation to propagate instead of
 * becoming a label.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.EmbyHttpException

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Maps login failures to concise Chinese hints by inspecting the throwable's cause chain
 * (exception types first, then message substrings).
 */
internal fun mapLoginFailureMessage(throwable: Throwable): String =
    when (classifyScreenFailure(throwable)) {
        // INVALID_CREDENTIALS covers InvalidCredentialsException, HTTP 401 and 403, and messages
        // containing either credential substring checked in the classifier.
        ScreenFailureKind.INVALID_CREDENTIALS -> "账号或密码错误"
        ScreenFailureKind.ADDRESS_INVALID -> "服务器地址无效"
        ScreenFailureKind.ADDRESS_UNRESOLVED -> "服务器地址无法解析"
        ScreenFailureKind.TLS_ERROR -> "TLS/证书错误"
        ScreenFailureKind.TIMEOUT -> "连接超时"
        ScreenFailureKind.UNREACHABLE -> "无法连接到服务器"
        ScreenFailureKind.SERVER_UNAVAILABLE -> "服务器暂时不可用"
        ScreenFailureKind.NETWORK -> "网络错误"
    }

/**
 * Same labels as [mapLoginFailureMessage], used for server probe failures.
 */
internal fun mapProbeFailureMessage(throwable: Throwable): String =
    when (classifyScreenFailure(throwable)) {
        // Each label matches the login mapper, so a probe rejected with 401 or 403 also reads as a
        // wrong account or password.
        ScreenFailureKind.INVALID_CREDENTIALS -> "账号或密码错误"
        ScreenFailureKind.ADDRESS_INVALID -> "服务器地址无效"
        ScreenFailureKind.ADDRESS_UNRESOLVED -> "服务器地址无法解析"
        ScreenFailureKind.TLS_ERROR -> "TLS/证书错误"
        ScreenFailureKind.TIMEOUT -> "连接超时"
        ScreenFailureKind.UNREACHABLE -> "无法连接到服务器"
        ScreenFailureKind.SERVER_UNAVAILABLE -> "服务器暂时不可用"
        ScreenFailureKind.NETWORK -> "网络错误"
    }

/**
 * Like [mapProbeFailureMessage] for content-list load failures, but reports invalid credentials
 * as an expired login or missing permission.
 */
internal fun mapContentLoadFailureMessage(throwable: Throwable): String =
    when (classifyScreenFailure(throwable)) {
        ScreenFailureKind.INVALID_CREDENTIALS -> "登录已失效或无权限"
        ScreenFailureKind.ADDRESS_INVALID -> "服务器地址无效"
        ScreenFailureKind.ADDRESS_UNRESOLVED -> "服务器地址无法解析"
        ScreenFailureKind.TLS_ERROR -> "TLS/证书错误"
        ScreenFailureKind.TIMEOUT -> "连接超时"
        ScreenFailureKind.UNREACHABLE -> "无法连接到服务器"
        ScreenFailureKind.SERVER_UNAVAILABLE -> "服务器暂时不可用"
        ScreenFailureKind.NETWORK -> "网络错误"
    }

/** Shared probe-failure toast: [prefix]：[mapProbeFailureMessage(throwable)]. */
internal fun mapServerSaveFailureMessage(throwable: Throwable, isEdit: Boolean): String {
    // Only the prefix depends on isEdit; an edit and an add that both fail with a 404 differ only
    // in their first words.
    val prefix = if (isEdit) "保存失败" else "添加失败"
    return "$prefix：${mapProbeFailureMessage(throwable)}"
}

/** Rethrows [CancellationException] so coroutine cancellation is not treated as normal failure UI. */
internal fun rethrowIfCancellation(throwable: Throwable) {
    // kotlinx.coroutines uses this same JVM CancellationException type, so coroutine cancellation
    // is caught here; any other throwable returns normally for the caller to map.
    if (throwable is CancellationException) {
        throw throwable
    }
}

/**
 * Classifies by walking up to 8 links of the cause chain, checking known exception types first
 * and then message substrings.
 */
private fun classifyScreenFailure(throwable: Throwable): ScreenFailureKind {
    // Each link is checked by type and then by message before stepping to its cause, so an outer
    // wrapper whose message says "Failed to connect" yields UNREACHABLE even if its cause is a
    // SocketTimeoutException.
    var current: Throwable? = throwable
    var depth = 0
    // At most 8 throwables are examined, the original plus 7 causes, which also ends the walk on a
    // cyclic cause chain.
    while (current != null && depth < 8) {
        when (current) {
            is InvalidCredentialsException ->
                return ScreenFailureKind.INVALID_CREDENTIALS

            is EmbyHttpException -> when (current.code) {
                // Other codes, such as 400, match no branch here and fall through to the message
                // checks and then the cause.
                401, 403 -> return ScreenFailureKind.INVALID_CREDENTIALS
                404 -> return ScreenFailureKind.ADDRESS_INVALID
                in 500..599 -> return ScreenFailureKind.SERVER_UNAVAILABLE
            }

            is UnknownHostException ->
                return ScreenFailureKind.ADDRESS_UNRESOLVED

            is SSLHandshakeException, is SSLPeerUnverifiedException, is SSLException ->
                return ScreenFailureKind.TLS_ERROR

            is SocketTimeoutException, is InterruptedIOException ->
                return ScreenFailureKind.TIMEOUT

            is ConnectException, is NoRouteToHostException, is SocketException ->
                return ScreenFailureKind.UNREACHABLE
        }

        // A null message becomes empty, so no substring matches and the walk moves on to the
        // cause.
        val message = current.message.orEmpty()
        if (message.contains("密码错误") || message.contains("账号或密码")) {
            return ScreenFailureKind.INVALID_CREDENTIALS
        }
        when {
            message.contains("Unable to resolve host", ignoreCase = true) ||
                message.contains("No address associated", ignoreCase = true) ||
                message.contains("Name or service not known", ignoreCase = true) ->
                return ScreenFailureKind.ADDRESS_UNRESOLVED

            // Branch order settles overlaps: a message like "handshake timed out" hits this TLS
            // branch before the timeout branch below.
            message.contains("certificate", ignoreCase = true) ||
                message.contains("handshake", ignoreCase = true) ->
                return ScreenFailureKind.TLS_ERROR

            message.contains("timed out", ignoreCase = true) ||
                message.contains("timeout", ignoreCase = true) ->
                return ScreenFailureKind.TIMEOUT

            message.contains("Connection refused", ignoreCase = true) ||
                message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("Network is unreachable", ignoreCase = true) ->
                return ScreenFailureKind.UNREACHABLE
        }

        current = current.cause
        depth++
    }
    // Reached when no link matched or the depth cap was hit.
    return ScreenFailureKind.NETWORK
}
