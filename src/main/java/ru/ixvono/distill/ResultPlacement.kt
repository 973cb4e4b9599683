package ru.ixvono.distill

/**
 * Pairs a category with a calculator name from the page's MangalResult message.
 */
class ResultPlacement(val category: String, val calculator: String)
