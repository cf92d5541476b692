/*
 * Value type of view index, view id and slide index; equality compares all three.
 */
package com.dorrilin.emby.ui.screens

data class HeroTarget(val viewIndex: Int, val viewId: String, val slideIndex: Int)
