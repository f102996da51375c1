/*
 * Bundles the four color ints a theme supplies as one immutable value.
 */
package com.fendator.capacitor.util.system

data class ColorSet(
    val text: Int,
    val background: Int,
    val highlight: Int,
    val textOnHighlight: Int
)
