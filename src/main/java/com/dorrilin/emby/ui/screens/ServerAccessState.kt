/*
 * Enumerates three server access states: ACTIVE, DIRECT and LOGIN.
 */
package com.dorrilin.emby.ui.screens

enum class ServerAccessState { ACTIVE, DIRECT, LOGIN }
