/*
 * Describes one delivery option by id, display label and its priceMinor amount.
 */
package ru.ixvono.data

data class Delivery(
    val id: String,
    val label: String,
    val priceMinor: Long
)
