/*
 * Sections of acidity content, each with a Russian display label.
 */
package ru.ixvono.distill

enum class AciditySection(val label: String) {
    BASICS("Основы"),
    ADJUSTMENT("Коррекция pH"),
    MEASUREMENT("Измерение"),
    GRAIN("Зерно"),
    FRUIT("Фрукты"),
    SUGAR("Сахар"),
    DIAGNOSIS("Диагностика"),
}
