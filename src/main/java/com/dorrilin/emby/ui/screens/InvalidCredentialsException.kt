package com.dorrilin.emby.ui.screens

/**
 * Signals that the stored credentials are not valid.
 */
class InvalidCredentialsException : RuntimeException()
