/*
 * Names the three groups that the server list splits saved servers into.
 */
package com.dorrilin.emby.ui.screens

enum class ServerSectionKind {
    ACTIVE,
    DIRECT,
    LOGIN,
}
