/*
 * Holds three display strings, with count kept as text, not a number.
 */
package com.dorrilin.emby.ui.screens

data class HomeLibraryShowcaseText(
  val title: String,
  val count: String,
  val note: String
)
