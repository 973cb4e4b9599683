/*
 * Store site pages, each paired with its URL path.
 */
package ru.ixvono.distill

enum class StorePage(val path: String) {
    CATALOG("/catalog/"),
    BASKET("/basket/"),
    PROFILE("/personal/order/"),
    REGISTER("/personal/register/"),
}
