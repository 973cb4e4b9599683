/*
 * Four fixed enzyme sections, each holding the text shown as its label.
 */
package ru.ixvono.distill

enum class EnzymeSection(val label: String) {
    CHOICE("Что выбрать"),
    DOSING("Внесение в брагу"),
    ENZYMES("Ферменты"),
    PRODUCTS("Препараты")
}
