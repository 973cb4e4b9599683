package ru.ixvono.data

/**
 * Quantity has no range check here, so zero or negative values construct fine.
 */
data class BasketEntry(val productId: String, val quantity: Int)
