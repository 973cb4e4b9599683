/*
 * Holds one checkout request: its request id, the ordered OrderLine items and the chosen delivery
 * id.
 */
package ru.ixvono.data

data class Checkout(
    val requestId: String,
    val items: List<OrderLine>,
    val deliveryId: String
)
