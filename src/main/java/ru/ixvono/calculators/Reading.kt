/*
 * A labelled result; display rounds half-up to digits places, without an exponent and with a comma
 * separator, so 8.75 becomes 8,750.
 */
package ru.ixvono.calculators

import java.math.BigDecimal
import java.math.RoundingMode

/** Один результат расчёта. */
data class Reading(
    val label: String,
    val value: Double,
    val unit: String,
    val digits: Int = 3,
) {
    fun display(): String {
        val s = BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).toPlainString()
        return s.replace('.', ',')
    }
}
