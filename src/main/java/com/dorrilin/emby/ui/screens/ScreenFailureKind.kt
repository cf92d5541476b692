package com.dorrilin.emby.ui.screens

/** Failure categories used when mapping throwables to Chinese UI hints. */
internal enum class ScreenFailureKind {
    INVALID_CREDENTIALS,
    ADDRESS_INVALID,
    ADDRESS_UNRESOLVED,
    TLS_ERROR,
    TIMEOUT,
    UNREACHABLE,
    SERVER_UNAVAILABLE,
    /**
     * Fallback when no cause-chain link matches a more specific kind.
     */
    NETWORK,
}
