/*
 * A release's version string together with its notes.
 */
package ru.ixvono.distill

data class AvailableRelease(
    val version: String,
    val notes: List<String>,
)
