package ru.ixvono.data

/** Незавершённый заказ. */
data class PendingCheckout(
    val signature: String,
    val requestId: String
)
