package ru.ixvono.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Незавершённый заказ. */
@Entity(tableName = "checkout")
data class PendingCheckout(
    @PrimaryKey val signature: String,
    val requestId: String
)
