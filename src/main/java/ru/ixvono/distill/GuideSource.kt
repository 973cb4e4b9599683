/*
 * Holds a source's display label and URL string as immutable data with value equality.
 */
package ru.ixvono.distill

data class GuideSource(val label: String, val url: String)
