package ru.ixvono.data

// Кешированный товар: id и его сериализованный JSON.
data class CachedProduct(val id: String, val json: String)
