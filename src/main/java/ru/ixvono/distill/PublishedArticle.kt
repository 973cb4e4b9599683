/*
 * One feed article; key joins timestamp and slug, e.g. 5/intro.
 */
package ru.ixvono.distill

data class PublishedArticle(
    val slug: String,
    val title: String,
    val summary: String,
    val publishedAt: Long,
) {
    val key: String get() = "$publishedAt/$slug"
}
