package ru.ixvono.data

/** Раздел каталога сайта: символьный код и название. */
data class BitrixSection(val code: String, val name: String)
