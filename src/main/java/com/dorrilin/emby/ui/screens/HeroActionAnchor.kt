/*
 * Two hero action anchors, PRIMARY and MORE; ordinals follow declaration order.
 */
package com.dorrilin.emby.ui.screens

enum class HeroActionAnchor { PRIMARY, MORE }
