/*
 * Builds the fixed list of calculators shown to the user. Each formula destructures its inputs in
 * the same order as its fields and checks their ranges with require. It then returns readings that
 * Calculator.calculate checks for finite values.
 */
package ru.ixvono.calculators

/** Набор расчётов; [SOURCE] — исходный сайт расчётов. */
object Calculators {
    const val SOURCE = "https://shop.example/samogon/"

    /**
     * Category names shared by the entries below; only SPIRITS is used in this list.
     */
    const val SPIRITS = "Винокурение"
    const val RECTIFICATION = "Ректификация"
    const val BEER = "Пивоварение"
    const val OTHER = "Другое"

    /**
     * Inputs are read by position, so reordering fields changes their meaning. With the default
     * fields, dilution gives 5 × 0.70 = 3.5 l of alcohol and a final volume of 3.5 / 0.40 = 8.75
     * l, so 3.75 l of water is added. Mixing 3 l at 70% with 2 l at 0% gives 2.1 l of alcohol in 5
     * l, which is 42%. Both formulas ignore contraction, as their descriptions state.
     */
    val all: List<Calculator> = listOf(
        Calculator(
            id = "calc-46",
            title = "Разбавление самогона",
            category = SPIRITS,
            description = "Рассчитайте, сколько воды добавить до нужной крепости. Расчёт без учёта усадки.",
            fields = listOf(
                Field("Исходный объём, л", "5"),
                Field("Исходная крепость, %", "70"),
                Field("Целевая крепость, %", "40"),
            ),
            formula = { v ->
                val (liters, fromStrength, toStrength) = v
                require(liters > 0 && fromStrength in 0.0..96.0 && toStrength in 0.0..96.0 &&
                    // target strength must be above 0 and below the starting strength
                    toStrength > 0 && toStrength < fromStrength) {
                    "Объём должен быть больше 0, исходная крепость — не выше 96%, целевая — больше 0% и ниже исходной."
                }
                val alcohol = liters * (fromStrength / 100.0)
                val finalVolume = alcohol / (toStrength / 100.0)
                listOf(
                    Reading("Добавить воды", finalVolume - liters, "л"),
                    Reading("Итоговый объём", finalVolume, "л"),
                    Reading("Абсолютный спирт", alcohol, "л"),
                )
            },
        ),
        Calculator(
            id = "calc-48",
            title = "Смешивание алкоголя",
            category = SPIRITS,
            description = "Узнайте крепость и объём смеси. Усадка и нагрев при смешивании не учитываются.",
            fields = listOf(
                Field("Объём первой жидкости, л", "3"),
                Field("Крепость первой жидкости, %", "70"),
                Field("Объём второй жидкости, л", "2"),
                Field("Крепость второй жидкости, %", "0"),
            ),
            formula = { v ->
                val (l1, s1, l2, s2) = v
                val total = l1 + l2
                require(l1 >= 0 && l2 >= 0 && total > 0 &&
                    s1 in 0.0..96.0 && s2 in 0.0..96.0) {
                    "Суммарный объём должен быть больше 0, крепость каждой жидкости — от 0 до 96%."
                }
                val alcohol = l1 * (s1 / 100.0) + l2 * (s2 / 100.0)
                val strength = alcohol / total * 100.0
                listOf(
                    Reading("Итоговый объём", total, "л"),
                    Reading("Итоговая крепость", strength, "%", 2),
                    Reading("Абсолютный спирт", alcohol, "л"),
                )
            },
        ),
    )
}
