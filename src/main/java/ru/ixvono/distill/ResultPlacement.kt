package ru.ixvono.distill

/**
 * Pairs a category with a calculator name and is visible only in this file.
 */
class ResultPlacement(val category: String, val calculator: String)
