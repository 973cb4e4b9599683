/*
 * Label and example value for one calculator input, matched by position.
 */
package ru.ixvono.calculators

data class Field(
    val label: String,
    val example: String,
)
