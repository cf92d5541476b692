/*
 * Adapts a nullable color-mode state into a function that writes each value it receives, including
 * null, through setRequestedWindowColorMode.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class RequestedWindowColorModeSetter(
  private val requestedWindowColorMode: MutableState<Int?>,
) : Function1<Int?, Unit> {
  override operator fun invoke(value: Int?) {
    setRequestedWindowColorMode(requestedWindowColorMode, value)
  }
}
