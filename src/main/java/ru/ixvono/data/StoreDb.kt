/*
 * Room database holding the catalog, basket and pending checkout entities, and exposing their DAO.
 */
package ru.ixvono.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [CachedProduct::class, BasketEntry::class, PendingCheckout::class],
    version = 2,
    exportSchema = false,
)
abstract class StoreDb : RoomDatabase() { abstract fun store(): StoreDao }
