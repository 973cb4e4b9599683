package ru.ixvono.data

/** Токен push-уведомлений устройства (v1/me/push-token). */
data class PushToken(val token: String)
