/*
 * One item of an Order, keeping the product name and priceMinor alongside the quantity.
 */
package ru.ixvono.data

data class ReceiptLine(
    val productId: String,
    val name: String,
    val quantity: Int,
    val priceMinor: Long
)
