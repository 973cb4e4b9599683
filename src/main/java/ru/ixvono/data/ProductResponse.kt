package ru.ixvono.data

/**
 * Private at top level, so visible only inside this file.
 */
private data class ProductResponse(val product: BitrixProduct)
