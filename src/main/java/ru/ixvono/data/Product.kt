/*
 * Describes one product: identifiers, name, category, description, price, a nullable old price,
 * stock count and mark.
 */
package ru.ixvono.data

data class Product(
    val id: String,
    val sku: String,
    val name: String,
    val category: String,
    val description: String,
    val priceMinor: Long,
    val oldPriceMinor: Long?,
    val stock: Int,
    val mark: String
)
