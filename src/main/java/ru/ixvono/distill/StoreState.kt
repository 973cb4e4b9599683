package ru.ixvono.distill

import ru.ixvono.data.Delivery
import ru.ixvono.data.Order
import ru.ixvono.data.Product
import ru.ixvono.data.Profile

/** Состояние витрины: каталог + сведения. */
data class StoreState(
    val products: List<Product> = emptyList(),
    val profile: Profile = Profile(),
    val orders: List<Order> = emptyList(),
    val delivery: List<Delivery> = emptyList(),
    val catalogOnline: Boolean = false,
    val refreshing: Boolean = true,
    val busy: Boolean = false,
    val error: String? = null,
    val receipt: Order? = null,
    val savedProfile: Boolean = false,
)
