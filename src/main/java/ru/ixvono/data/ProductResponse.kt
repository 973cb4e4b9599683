package ru.ixvono.data

/**
 * The reply of catalog.php to a product query.
 */
data class ProductResponse(val product: BitrixProduct)
