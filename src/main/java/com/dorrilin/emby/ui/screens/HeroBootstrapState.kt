/*
 * Four module-internal states, whose ordinals follow Idle, SelectedOnly, Racing, Complete.
 */
package com.dorrilin.emby.ui.screens

internal enum class HeroBootstrapState { Idle, SelectedOnly, Racing, Complete }
