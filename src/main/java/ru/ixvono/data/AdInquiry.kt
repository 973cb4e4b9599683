/*
 * Holds one ad inquiry: id, placement, sender name, contact and message.
 */
package ru.ixvono.data

data class AdInquiry(val id: String, val placement: String, val name: String, val contact: String, val message: String)
