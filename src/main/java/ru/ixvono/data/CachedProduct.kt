package ru.ixvono.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Кешированный товар: id и его сериализованный JSON.
@Entity(tableName = "catalog")
data class CachedProduct(@PrimaryKey val id: String, val json: String, val sort: Int)
