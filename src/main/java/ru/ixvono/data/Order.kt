/*
 * An order record with status, totals, delivery id, creation time and its ReceiptLine items.
 */
package ru.ixvono.data

data class Order(
    val id: String,
    val status: String,
    val totalMinor: Long,
    val deliveryMinor: Long,
    val deliveryId: String,
    val createdAt: String,
    val items: List<ReceiptLine>
)
