package ru.ixvono.data

// Рекламная плашка: заголовок, короткий текст и ссылка на товар по productId.
data class Banner(val id: String, val title: String, val body: String, val productId: String, val catalogPath: String? = null,
                  val hasImage: Boolean = false,
                  val imageUrl: String? = null)
