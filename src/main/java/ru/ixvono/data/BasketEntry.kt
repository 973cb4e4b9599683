/*
 * Room row in table basket, keyed by product id stored as column id; added defaults to
 * construction time.
 */
package ru.ixvono.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "basket")
data class BasketEntry(
    @PrimaryKey @ColumnInfo(name = "id") val productId: String,
    val quantity: Int,
    val added: Long = System.currentTimeMillis(),
)
