/*
 * Request body posted for a banner event: an id and a kind.
 */
package ru.ixvono.data

data class Track(val id: String, val kind: String)
