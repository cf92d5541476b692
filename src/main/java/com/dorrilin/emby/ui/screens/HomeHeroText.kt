/*
 * Module-internal bundle of hero display strings plus a list of meta strings.
 */
package com.dorrilin.emby.ui.screens

internal data class HomeHeroText(
  val libraryName: String,
  val title: String,
  val subtitle: String,
  val description: String,
  val meta: List<String>
)
