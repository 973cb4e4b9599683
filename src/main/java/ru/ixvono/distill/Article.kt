/*
 * An article with an id, a title, a caption and body text.
 */
package ru.ixvono.distill

data class Article(
    val id: String,
    val title: String,
    val caption: String,
    val body: String,
)
