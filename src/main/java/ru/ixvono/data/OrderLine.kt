/*
 * Pairs a product id with a requested quantity; Checkout holds a list of these.
 */
package ru.ixvono.data

data class OrderLine(
    val productId: String,
    val quantity: Int
)
