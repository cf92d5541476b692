/*
 * Enumerates three image kinds: CONTENT, HERO and CHROME.
 */
package com.dorrilin.emby.ui.tv

enum class TvImageKind {
    CONTENT,
    HERO,
    CHROME,
}
