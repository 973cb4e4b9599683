package ru.ixvono.data

/** Профиль клиента: имя + согласие на push. */
data class Profile(
    val name: String = "Гость",
    val pushConsent: Boolean = false
)
