package ru.ixvono.data

/** Гостевая сессия демо-магазина (v1/session). */
data class Guest(val token: String)
