/*
 * Room DAO over three tables: the cached catalog, the basket, and pending checkout requests keyed
 * by signature.
 */
package ru.ixvono.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface StoreDao {
    @Query("SELECT * FROM catalog ORDER BY sort")
    suspend fun catalog(): List<CachedProduct>
    @Query("SELECT * FROM basket ORDER BY added")
    suspend fun basket(): List<BasketEntry>
    /**
     * Room re-emits this Flow whenever the basket table changes, in the same order as basket().
     */
    @Query("SELECT * FROM basket ORDER BY added")
    fun watchBasket(): Flow<List<BasketEntry>>
    /**
     * REPLACE makes a row whose primary key already exists overwrite the stored one instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveCatalog(rows: List<CachedProduct>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveBasket(row: BasketEntry)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveRequest(request: PendingCheckout)
    /**
     * Returns null when no pending checkout has this signature.
     */
    @Query("SELECT * FROM checkout WHERE signature = :signature")
    suspend fun request(signature: String): PendingCheckout?
    @Query("DELETE FROM checkout WHERE signature = :signature")
    suspend fun clearRequest(signature: String)
    @Query("DELETE FROM basket WHERE id = :id") suspend fun removeBasket(id: String)
    @Query("DELETE FROM basket") suspend fun clearBasket()
    @Query("DELETE FROM catalog") suspend fun clearCatalog()
}
