/*
 * Renders a tabbed enzyme reference screen for grain mashing. EnzymeGuideScreen keeps the chosen
 * section and the grain-mass text in saveable state. It draws one chip per section and then shows
 * either fixed cards or the dosing view. EnzymeDosing parses the mass and hands it to dose, which
 * adds batch volumes to each per-100 kg range. Every card goes through SourcedGuideCard, which
 * adds one button per source and opens that source's URL through the composition's URI handler,
 * showing a note if opening fails.
 */
package ru.ixvono.distill

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale

/**
 * Shared source references that several cards reuse. Each one pairs the button label shown on a
 * card with the URL that the button opens.
 */
private val distillingEnzymes = GuideSource(
    "Руководство Lallemand",
    "https://lallemanddistilling.com/wp-content/uploads/2024/09/distilazyme-brochure_eng_240910_spread.pdf",
)
private val maltResearch = GuideSource(
    "Исследование солода",
    "https://pmc.ncbi.nlm.nih.gov/articles/PMC6274352/",
)
private val scotchSpecification = GuideSource(
    "Спецификация Scotch Whisky",
    "https://www.legislation.gov.uk/uksi/2009/2890/regulation/3/data.xht?view=snippet&wrap=true",
)
private val xylanaseGuide = GuideSource(
    "Технический лист по ксиланазе",
    "https://biosolutions.novozymes.com/sites/default/files/inline-files/Efficient%20wort%20separation%20and%20beer%20filtration%20-%20Ultraflo%20Max.pdf",
)
private val sibbioGuide = GuideSource(
    "Каталог «Росинформагротех»",
    "https://rosinformagrotech.ru/files/ebib/Sbornik_metodicheskih_materialov_po_biotekhnologicheskoj_produkcii_Vypusk_3.pdf",
)
/**
 * The three technical-sheet sources below are used only by the dosing cards in EnzymeDosing.
 */
private val distilaAaSheet = GuideSource(
    "Техкарта DistilaZyme AA",
    "https://admin.lallemanddistilling.com/wp-content/uploads/2025/10/TDS_DistilaZymeAA_ENG_260303.pdf",
)
private val distilaGaSheet = GuideSource(
    "Техкарта DistilaZyme GA",
    "https://admin.lallemanddistilling.com/wp-content/uploads/2025/10/TDS_DistilaZymeGA_ENG_260303.pdf",
)
private val distilaBgSheet = GuideSource(
    "Техкарта DistilaZyme BG",
    "https://admin.lallemanddistilling.com/wp-content/uploads/2025/10/TDS_DistilaZymeBG_ENG_260303.pdf",
)

/**
 * Emits its heading, chip row and cards as siblings, so their vertical layout and any scrolling
 * come from whichever container calls this screen.
 */
@Composable
fun EnzymeGuideScreen() {
    // Saved across configuration changes and process recreation, so the user returns to the same
    // tab. The first visit opens on CHOICE.
    var section by rememberSaveable { mutableStateOf(EnzymeSection.CHOICE) }
    // Kept as raw text rather than a number, so partial input such as "12," survives while typing.
    // It lives here, not in EnzymeDosing, so the value persists when the user leaves the dosing
    // tab and comes back. The default "10" means batch amounts appear at once.
    var input by rememberSaveable { mutableStateOf("10") }
    Heading("Справочник по ферментам", "Осахаривание зерна для виски и других зерновых дистиллятов")
    // One chip per EnzymeSection entry, in declaration order. A chip is selected when it matches
    // the current section, and a click reassigns section, which recomposes the when below.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(EnzymeSection.entries){ FilterChip(selected = section == it, onClick = { section = it }, label = { Text(it.label) }) } }
    when(section) {
        EnzymeSection.CHOICE -> {
            EnzymeCard("Виски из ячменного солода", "Активный базовый солод обычно даёт собственные ферменты для осахаривания. При выборе солода смотрите диастатическую силу — показатель способности расщеплять крахмал. Для Scotch Whisky осахаривание проводят собственными ферментами сырья.", maltResearch, scotchSpecification)
            EnzymeCard("Несоложёная кукуруза, пшеница или рожь", "Нужен источник ферментов. Один вариант — базовый солод с достаточной активностью для всей засыпи. Для рецепта с добавленными ферментами обычно подбирают пищевую α-амилазу для разжижения и глюкоамилазу для осахаривания. Схема зависит от сырья и препарата.", distillingEnzymes)
            EnzymeCard("Густой затор из ржи или ячменя", "Если вязкость связана с β-глюканами, помогает β-глюканаза. Для заторов, вязких из-за арабиноксиланов, применяют ксиланазу. Эти ферменты дополняют осахаривание.", distillingEnzymes, xylanaseGuide)
        }
        // Passes the hoisted text down and writes edits back through the lambda, so EnzymeDosing
        // itself holds no input state.
        EnzymeSection.DOSING -> EnzymeDosing(input) { input = it }
        EnzymeSection.ENZYMES -> {
            EnzymeCard("α-Амилаза · разжижение", "Расщепляет длинные цепи крахмала на более короткие декстрины. Затор становится менее вязким.", distillingEnzymes)
            EnzymeCard("Глюкоамилаза · осахаривание", "Превращает декстрины преимущественно в глюкозу, которую дрожжи могут сбраживать.", distillingEnzymes)
            EnzymeCard("β-Амилаза · фермент солода", "Образует мальтозу, отщепляя её от концов крахмальных цепей. Работает вместе с другими ферментами солода.", maltResearch)
            // This source is built inline because only this card uses it, unlike the shared values
            // at the top of the file.
            EnzymeCard("Пуллуланаза · разветвления крахмала", "Расщепляет связи в точках ветвления амилопектина, облегчая дальнейшую работу амилаз. Может входить в состав комплексных препаратов.", GuideSource("Технический лист Novonesis", "https://biosolutions.novozymes.com/sites/default/files/inline-files/Creating_beverages_with_unmalted_barley_-_Ondea_Pro.pdf"))
            EnzymeCard("β-Глюканаза и ксиланаза · вязкость", "Расщепляют разные компоненты клеточных стенок зерна. β-Глюканаза действует на β-глюканы, ксиланаза — на ксиланы и арабиноксиланы. Подбирайте препарат по сырью и задаче.", distillingEnzymes, xylanaseGuide)
        }
        EnzymeSection.PRODUCTS -> {
            EnzymeCard("АмилоЛюкс-А и ГлюкоЛюкс-А", "Примеры препаратов для спиртового производства. АмилоЛюкс-А применяют для разжижения крахмального затора, ГлюкоЛюкс-А — для осахаривания.", sibbioGuide)
            EnzymeCard("Амилосубтилин и Глюкаваморин", "В зерновых рецептах их часто обозначают «А» и «Г». Амилосубтилин — источник α-амилазы, Глюкаваморин — глюкоамилазы. Сверьте пищевое назначение и активность конкретной марки.", GuideSource("Каталог «Сиббиофарм»", "https://www.agrovista.ru/f/katalog_produkcii_po_sibbiofarm_2024.pdf"))
            EnzymeCard("DistilaZyme AA, GA и BG", "AA — α-амилаза для разжижения, GA — глюкоамилаза для осахаривания, BG — β-глюканаза для работы с вязкостью.", distillingEnzymes)
            // Two sources produce two separate link buttons on the same card.
            EnzymeCard("Мультизим APX и COMBI", "В инструкциях APX и COMBI указаны как кормовые премиксы. Для напитков выбирайте препараты, на упаковке которых указано пищевое назначение и применение для вашего сырья.", GuideSource("Инструкция APX", "https://www.tandem-industry.ru/catalog/?id=8879"), GuideSource("Инструкция COMBI", "https://tandem-industry.ru/catalog/?id=8167"))
            InfoCard("Как читать инструкцию к препарату", "Сверьте активность в единицах на грамм или миллилитр, рабочие pH и температуру, а также основу дозировки: на массу зерна или на массу крахмала.")
        }
    }
}

@Composable
private fun EnzymeDosing(input: String, onInput: (String) -> Unit) {
    // A comma is swapped for a dot so Russian-style decimals parse. Blank, unparsable or
    // out-of-range text (the range is inclusive) yields null. For example, " 12,5 " becomes 12.5,
    // while "0,05" and "abc" both become null.
    val grain = input.trim().replace(',', '.').toDoubleOrNull()
        ?.takeIf { it in 0.1..100_000.0 }
    // The ru-RU locale prints a comma as the decimal separator and at most three fractional
    // digits, so 3.5 shows as "3,5".
    val formatter = NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply { maximumFractionDigits = 3 }
    InfoCard(
        "Порядок внесения",
        "На стадии затирания α-амилаза разжижает крахмальный затор. При высокой вязкости ржи или ячменя может понадобиться β-глюканаза на стадии затирания. Глюкоамилазу вносят на стадии осахаривания или в начале брожения, как указано в техкарте. Перед внесением измерьте температуру и pH затора.",
    )
    // Blank input is not flagged as an error; it simply shows no batch amounts. Non-blank text
    // that fails parsing or the range check turns the field red and shows the allowed range.
    OutlinedTextField(
        input,
        onInput,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Масса зерна, кг") },
        supportingText = { Text(if (input.isBlank() || grain != null) "Укажите массу зерна в засыпи." else "Введите массу от 0,1 до 100 000 кг.") },
        isError = input.isNotBlank() && grain == null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
    // Passes the per-100 kg range 35–75 to dose. For 10 kg this appends "3,5–7,5 мл"; with a null
    // grain, only the per-100 kg sentence appears.
    EnzymeCard("DistilaZyme AA · разжижение", "${dose(grain, formatter, 35, 75)}\n\nВнести в затор при 75–85 °C и pH 4,5–5,5. В техкарте указана выдержка около 60 минут с учётом вида зерна.", distilaAaSheet)
    EnzymeCard("DistilaZyme GA · осахаривание", "${dose(grain, formatter, 35, 75)}\n\nПо техкарте 2026 года в бродильную ёмкость вносят примерно через 30 минут после дрожжей при 25–35 °C и pH 4,5–5,5. Отмеренную дозу равномерно распределяют перемешиванием.", distilaGaSheet)
    // This card uses a lower range of 30–60, so 10 kg gives 3–6 ml.
    EnzymeCard("DistilaZyme BG · при высокой вязкости", "${dose(grain, formatter, 30, 60)}\n\nДля вязких заторов, в том числе с рожью. Вносят при 55–65 °C, оптимум pH 4,5–6,0. Техкарта приводит выдержку около 60 минут.", distilaBgSheet)
    // No batch calculation here, because these doses are stated per kilogram of starch rather than
    // per kilogram of grain.
    EnzymeCard(
        "АмилоЛюкс-А и ГлюкоЛюкс-А · дозы по крахмалу",
        "В каталоге «Росинформагротех» для АмилоЛюкс-А активностью 3 200 ед./мл указано 0,31–0,62 мл на 1 кг крахмала. Для ГлюкоЛюкс-А активностью 13 000 ед./мл при 30 °C указано 0,46–0,70 мл на 1 кг крахмала. Сверьте активность и способ внесения с инструкцией на вашей упаковке.",
        sibbioGuide,
    )
}

// Dose range per 100 kg of grain, plus the amount for the entered batch when it is valid.
private fun dose(grain: Double?, format: NumberFormat, low: Int, high: Int): String =
    "$low–$high мл на 100 кг зерна." +
        (grain?.let { " На вашу засыпь ${format.format(it * low / 100)}–${format.format(it * high / 100)} мл." }
            ?: "")

/**
 * Forwards to SourcedGuideCard, using the spread operator so each source is passed as a separate
 * vararg element.
 */
@Composable
private fun EnzymeCard(title: String, body: String, vararg sources: GuideSource) = SourcedGuideCard(title, body, *sources)

/**
 * Public so other screens can show cards with source buttons. With no sources, it shows just the
 * title and body.
 */
@Composable
fun SourcedGuideCard(title: String, body: String, vararg sources: GuideSource) {
    val linkHandler = LocalUriHandler.current
    // A single flag covers the whole card, so a failure on any of its buttons shows the note, and
    // a later successful open through any button clears it.
    var openError by rememberSaveable { mutableStateOf(false) }
    InfoCard(title, body) {
        // Only IllegalArgumentException from openUri is caught and turned into the flag. Any other
        // exception is not handled here.
        sources.forEach { source -> TextButton(onClick = {
        try { linkHandler.openUri(source.url); openError = false }
        catch (error: IllegalArgumentException) { openError = true }
    }) { Text(source.label) } }
        // Placed after all the buttons, so the note appears once per card regardless of which link
        // failed.
        if (openError) Text("Не удалось открыть источник.", color = muted)
    }
}
