/*
 * Three grid scroll modes; declaration order fixes their ordinal values.
 */
package com.dorrilin.emby.ui.screens

enum class GridScrollMode { NONE, IMMEDIATE, ANIMATED }
