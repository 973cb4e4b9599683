package ru.ixvono.data

/**
 * Private at top level, so visible only inside this file.
 */
data class ProductResponse(val product: BitrixProduct)
