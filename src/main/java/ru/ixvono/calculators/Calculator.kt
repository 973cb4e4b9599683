/*
 * Holds one calculation's fields and formula; calculate parses each raw string into a finite
 * number, passes the list to formula and rejects any non-finite result, all through
 * IllegalArgumentException.
 */
package ru.ixvono.calculators

/** Один расчёт. [formula] = null — расчёт ещё не перенесён. */
data class Calculator(
    val id: String,
    val title: String,
    val category: String,
    val description: String = "",
    val fields: List<Field> = emptyList(),
    val formula: ((List<Double>) -> List<Reading>)? = null,
) {
    val ready: Boolean get() = formula != null

    fun calculate(input: List<String>): List<Reading> {
        val f = formula ?: throw IllegalArgumentException("Ожидает переноса")
        // Inputs match fields by position, so the error label in the parse step relies on equal
        // sizes.
        require(input.size == fields.size) { "Заполните все поля" }
        val values = input.mapIndexed { i, raw ->
            // a comma is accepted as the decimal separator
            val n = raw.trim().replace(',', '.').toDoubleOrNull()
            require(n != null && n.isFinite()) { "Введите число: ${fields[i].label}" }
            n
        }
        val out = f(values)
        require(out.all { it.value.isFinite() }) { "Значения слишком велики" }
        return out
    }
}
