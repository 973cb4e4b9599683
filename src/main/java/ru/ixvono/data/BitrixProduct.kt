/*
 * Catalog item parsed from the site JSON by Gson.
 */
package ru.ixvono.data

data class BitrixProduct(
    val id: Int,
    val code: String,
    val name: String,
    val priceLabel: String?,
    val available: Boolean?,
    val imagePath: String?,
    val description: String?,
    val path: String? = null,
)
