/*
 * Builds one acidity guide screen in Jetpack Compose. It shows a heading, a horizontally scrolling
 * row of filter chips (one per AciditySection constant) and the cards of the selected section. The
 * selected section is the only state: it lives in MashAcidityGuideScreen, a chip click overwrites
 * it, and recomposition swaps in the matching private section composable. Each section composable
 * is a fixed sequence of SourcedGuideCard calls with static Russian text. Every card cites one or
 * more of the file-private GuideSource values declared at the top, and many of those values are
 * shared by several cards.
 */
package ru.ixvono.distill

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/**
 * Each GuideSource is a file-private top-level val, built once from a title and a link string.
 * Cards refer to it by name, so one instance such as awriPh appears in the source lists of cards
 * across several sections, and editing it changes every card that cites it.
 */
private val awriPh = GuideSource(
    "Чем отличаются pH и общая кислотность",
    "https://www.awri.com.au/industry_support/winemaking_resources/frequently_asked_questions/acidity_and_ph/"
)
private val awriStuck = GuideSource(
    "Что проверить при остановке брожения",
    "https://www.awri.com.au/information_services/ebulletin/2013/03/27/stuck-fermentations/"
)
/**
 * Cited by the card that states the sample-to-batch scaling rule, by the grain and apple-acid
 * worked examples, and by the fruit acidification card.
 */
private val trialMethod = GuideSource(
    "Как подобрать дозу на пробе",
    "https://www.extension.iastate.edu/wine/bench-trials-0"
)
private val deacidification = GuideSource(
    "Как пищевой мел снижает кислотность",
    "https://www.awri.com.au/industry_support/winemaking_resources/frequently_asked_questions/deacidification/"
)
/**
 * Cited only from the three cards in the grain section.
 */
private val maltPh = GuideSource(
    "Рабочий pH солодового затора",
    "https://nios.montana.edu/barleybreeding/learning-center/maltster-resources/articles-posters/acidulated-malt.html"
)
private val whiskyPh = GuideSource(
    "Исследование дрожжей для виски",
    "https://onlinelibrary.wiley.com/doi/full/10.1002/jib.23"
)
/**
 * Cited from the basics, grain and diagnosis sections, so its title is shown in three different
 * tabs.
 */
private val grainBacteria = GuideSource(
    "Исследование зерновых заторов",
    "https://pmc.ncbi.nlm.nih.gov/articles/PMC6479555/"
)
private val grainLowPh = GuideSource(
    "Исследование брожения при низком pH",
    "https://journals.asm.org/doi/10.1128/AEM.71.5.2239-2243.2005"
)
/**
 * Cited by every card in the fruit section and by the water and blending card in the adjustment
 * section.
 */
private val ciderPh = GuideSource(
    "Ориентир pH для яблочного сока",
    "https://cias.wisc.edu/wp-content/uploads/sites/194/2019/11/applestoapplesweb111819.pdf"
)
private val fruitAcids = GuideSource(
    "Кислоты для виноградного сусла",
    "https://www.oiv.int/standards/international-code-of-oenological-practices/part-ii-oenological-treatments-and-practices/musts/chemical-acidification"
)
private val sugarPhResearch = GuideSource(
    "Как pH влияет на брожение сахаров",
    "https://pmc.ncbi.nlm.nih.gov/articles/PMC7539245/"
)
private val sugarChalk = GuideSource(
    "Применение карбоната кальция в сахарной браге",
    "https://milehidistilling.com/how-to-make-alcohol-at-home/"
)
private val dilutionGuide = GuideSource(
    "Разбавление и кислотность сусла",
    "https://www.extension.iastate.edu/wine/wp-content/uploads/2021/09/harvestpreparation.pdf"
)
/**
 * From here to autolysateShop, every entry except meterManual points to a place to obtain an
 * ingredient or instrument. These entries are cited only by the cards on measuring tools, acid
 * choice, chalk and yeast nutrition.
 */
private val chalkShop = GuideSource(
    "Пищевой мел Е170 в российской продаже",
    "https://100ing.ru/product/karbonat-kaltsiia-e170-250-g/"
)
private val lacticShop = GuideSource(
    "Молочная кислота в Примермаркете",
    "https://shop.example/catalog/ingredienty_dlya_brozheniya/molochnaya_kislota/"
)
private val phosphoricShop = GuideSource(
    "Пищевая ортофосфорная кислота в российской продаже",
    "https://chemlat.ru/product-category/kisloty/fosfornye-kisloty/"
)
private val brewingAcids = GuideSource(
    "Молочная и ортофосфорная кислоты в затирании",
    "https://archives.csusm.edu/westcoastersd/pdf/SC012-201402_access.pdf"
)
private val meterManual = GuideSource(
    "Инструкция по калибровке pH-метра",
    "https://www.hannainst.com/hubfs/product-manuals/IST98127_06_18.pdf"
)
private val phMeterShop = GuideSource(
    "pH-метр в Примермаркете",
    "https://shop.example/catalog/oborudovanie/ph_metr_easy_brew/"
)
private val calibrationShop = GuideSource(
    "Набор для калибровки в Примермаркете",
    "https://shop.example/catalog/izmeritelnye_pribory/nabor_dlja_kalibrovki_ph_metra/"
)
private val dapShop = GuideSource(
    "Диаммонийфосфат в Примермаркете",
    "https://shop.example/catalog/ingredienty_dlya_brozheniya/diammoniyfosfat_/"
)
private val autolysateShop = GuideSource(
    "Дрожжевой автолизат в Примермаркете",
    "https://shop.example/catalog/ingredienty_dlya_brozheniya/pitanie_d_drozhzhey_avtoliz_drozhzhey_springferm_xtrem_10gr_/"
)

/**
 * Stateful entry composable with no parameters. The open section therefore can't be chosen by the
 * caller, and it starts at BASICS on first composition.
 */
@Composable
fun MashAcidityGuideScreen() {
    // rememberSaveable keeps the chosen enum constant across configuration changes and saved-state
    // restoration. Enum constants are Serializable, so the default saver can store this value
    // without a custom Saver.
    var section by rememberSaveable { mutableStateOf(AciditySection.BASICS) }

    // The heading, the chip row and the section content are emitted one after another with no
    // container here. How they stack therefore depends on the layout that the caller puts this
    // composable in.
    Heading(
        "Кислотность и брожение",
        "Как измерять и корректировать pH зерновой, фруктовой и сахарной браги"
    )
    // LazyRow lets the chips scroll sideways when the seven labels don't fit the width.
    // spacedBy(8.dp) adds 8 dp only between neighbouring chips, not before the first or after the
    // last.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // entries yields the constants in declaration order, so reordering AciditySection reorders
        // the chips.
        items(AciditySection.entries) { entry ->
            val label = when (entry) {
                AciditySection.BASICS -> "Основы"
                AciditySection.MEASUREMENT -> "Измерение"
                AciditySection.GRAIN -> "Зерновое"
                AciditySection.FRUIT -> "Фрукты"
                AciditySection.SUGAR -> "Сахар"
                AciditySection.ADJUSTMENT -> "Коррекция"
                AciditySection.DIAGNOSIS -> "Проблемы"
            }
            // A chip is selected only when its entry equals the current section, so one chip is
            // highlighted at a time. Clicking the chip that is already selected assigns the same
            // value, which leaves it selected instead of toggling it off.
            FilterChip(
                selected = section == entry,
                onClick = { section = entry },
                label = { Text(label) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primary,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    }
    // One section composable is shown at a time. When section changes, the previous one leaves the
    // composition and the new one is composed in its place, starting from its own initial state.
    when (section) {
        AciditySection.BASICS -> AcidityBasics()
        AciditySection.MEASUREMENT -> MeasuringAcidity()
        AciditySection.GRAIN -> GrainAcidity()
        AciditySection.FRUIT -> FruitAcidity()
        AciditySection.SUGAR -> SugarAcidity()
        AciditySection.ADJUSTMENT -> AdjustingAcidity()
        AciditySection.DIAGNOSIS -> AcidityDiagnosis()
    }
}

/**
 * Cards render in call order. The first card's body sends the reader to the correction tab by
 * name, so renaming that chip's label means updating this text too.
 */
@Composable
private fun AcidityBasics() {
    SourcedGuideCard(
        title = "Как повысить или понизить pH",
        body = "Чтобы уменьшить кислотность, сначала проверьте на пробе разбавление питьевой водой " +
            "или смешивание с менее кислым соком. Для химической коррекции попробуйте пищевой мел " +
            "Е170 на отдельной пробе. Для подкисления зернового затора используют пищевую молочную " +
            "или ортофосфорную кислоту. Порядок действий и примеры есть во вкладке «Коррекция pH».",
        sources = arrayOf(deacidification, brewingAcids, dilutionGuide)
    )
    SourcedGuideCard(
        title = "Зачем мерить до внесения дрожжей",
        body = "Первый замер показывает, подходит ли сусло выбранному штамму и нужно ли его " +
            "корректировать до старта. По нему удобно отслеживать, как меняется среда вместе с " +
            "плотностью и температурой. Умеренное подкисление может сдерживать часть бактерий. " +
            "Слишком низкий pH создаёт стресс и для дрожжей, поэтому сильнее подкислять на " +
            "всякий случай не стоит.",
        sources = arrayOf(grainBacteria, grainLowPh)
    )
    SourcedGuideCard(
        title = "Что показывает pH",
        body = "Чем меньше pH, тем кислее среда по этому показателю. Титруемая кислотность (TA) " +
            "показывает, сколько щёлочи понадобилось при анализе для нейтрализации кислот до " +
            "заданной точки. Два сусла с одинаковым pH могут иметь разную TA и по-разному реагировать " +
            "на одну дозу кислоты или пищевого мела. Буферность показывает, насколько сусло " +
            "сопротивляется изменению pH.",
        sources = arrayOf(awriPh)
    )
}

/**
 * Both cards here cite meterManual. The first card covers instruments and supplies; the second
 * gives the reading procedure in order.
 */
@Composable
private fun MeasuringAcidity() {
    SourcedGuideCard(
        title = "Чем мерить",
        body = "Для браги и сусла подойдёт электронный pH-метр для жидкостей с калибровкой " +
            "по двум точкам. К нему нужны свежие буферные растворы и раствор для хранения " +
            "электрода по паспорту. Индикаторные полоски годятся для грубой оценки, особенно " +
            "если жидкость светлая. Титруемую кислотность измеряют набором для титрования. " +
            "Одним замером pH её не определить.",
        sources = arrayOf(phMeterShop, calibrationShop, meterManual, awriPh)
    )
    SourcedGuideCard(
        title = "Как измерять",
        body = "Выберите два буфера по инструкции прибора. Обычно это pH около 4 и 7, а некоторые " +
            "модели используют 6,86 вместо 7. Перемешайте сусло, отберите пробу в чистый стакан " +
            "и охладите её примерно до температуры калибровки. Промойте электрод, погрузите его до " +
            "нужной отметки и дождитесь стабильного числа. Запишите pH и температуру. После измерения " +
            "промойте электрод и уберите его в раствор для хранения по инструкции.",
        sources = arrayOf(meterManual, awriPh)
    )
}

/**
 * The worked example at the end uses a 100 mL sample, so the batch factor for 20 L comes out as a
 * round 200.
 */
@Composable
private fun GrainAcidity() {
    SourcedGuideCard(
        title = "Солодовый затор · осахаривание",
        body = "Для затирания с базовым солодом можно ориентироваться на pH 5,4–5,6. Мерьте охлаждённую " +
            "пробу после смешивания солода с водой. pH одной воды мало говорит о результате: важны " +
            "щёлочность воды и состав засыпи. Запишите pH затора и отдельно pH охлаждённого сусла " +
            "перед дрожжами.",
        sources = arrayOf(maltPh, awriPh)
    )
    SourcedGuideCard(
        title = "Кукуруза, пшеница и рожь · ферменты",
        body = "При работе с добавленными ферментами сверяйте pH и температуру отдельно для " +
            "разжижения и осахаривания. На упаковке α-амилазы, глюкоамилазы или комплексного " +
            "препарата смотрите диапазон для нужного этапа. При одновременном осахаривании и " +
            "брожении ищите пересечение рабочих диапазонов фермента и дрожжей.",
        sources = arrayOf(maltPh)
    )
    SourcedGuideCard(
        title = "Перед дрожжами · около pH 5,0 для солодового виски",
        body = "В опубликованных работах по солодовому виски описано сусло со стартовым pH около 5,0 и естественным снижением примерно до 4,2. В отдельном опыте с зерновым затором стартовый pH 4,5 ограничивал молочнокислые бактерии без заметного ухудшения брожения в тех условиях. В другом опыте при старте с pH 4,0 дрожжи дали меньше этанола. Для своей засыпи выбирайте цель по рецептуре и штамму.",
        sources = arrayOf(whiskyPh, grainBacteria, grainLowPh)
    )
    // Worked number: 20 L is 20,000 mL, and 20,000 / 100 = 200. The 0.30 mL that brought the 100
    // mL sample to pH 5.50 therefore scales to 0.30 × 200 = 60 mL for the batch, matching the
    // text.
    SourcedGuideCard(
        title = "Пример · подкислить солодовый затор",
        body = "Учебный замер: у 20 л однородного затора pH 5,85, цель 5,50. Отберите 100 мл, добавляйте " +
            "готовый разбавленный раствор пищевой молочной кислоты небольшими порциями и записывайте результат. " +
            "Допустим, после суммарных 0,30 мл проба показала pH 5,50. Расчёт для исходных 20 л даёт 0,30 × 200 = 60 мл того же раствора. В партии начните с части расчётной дозы, перемешайте, измерьте охлаждённую пробу и доведите до цели малыми добавками. Показания в примере условные.",
        sources = arrayOf(trialMethod, maltPh)
    )
}

/**
 * Two advice cards, then two worked examples: one raises pH by blending, the other lowers it with
 * acid.
 */
@Composable
private fun FruitAcidity() {
    SourcedGuideCard(
        title = "Яблоки, груши, косточковые и ягоды",
        body = "Для яблочного сока под сидр ориентир pH 3,2–3,8. Для груш, слив, вишни и других фруктов " +
            "измерьте сусло после смешивания сырья и сверяйтесь с инструкцией к дрожжам.",
        sources = arrayOf(ciderPh)
    )
    SourcedGuideCard(
        title = "Если фруктовое сусло нужно подкислить",
        body = "Для яблок можно сделать пробный купаж с более кислым яблочным соком или испытать пищевую яблочную " +
            "кислоту. Для виноградного сусла в пробных добавках применяют винную кислоту. Для другого сырья выбирайте " +
            "пищевую кислоту, подходящую для вашей рецептуры и продукта. Измеряйте pH смеси и оценивайте вкус. При " +
            "заметной коррекции полезно проверить и TA.",
        sources = arrayOf(ciderPh, fruitAcids, trialMethod)
    )
    // The blend ratio comes from the sample. 80 mL + 20 mL = 100 mL, an 80 : 20 split, so 20 L ×
    // 0.8 = 16 L of the first juice and 20 L × 0.2 = 4 L of the second. Those figures add back to
    // 20 L.
    SourcedGuideCard(
        title = "Пример · поднять pH кислого яблочного сока",
        body = "Учебный замер: 80 мл яблочного сока с pH 3,05 смешали с 20 мл менее кислого сока. У смеси измерили pH 3,35. Для 20 л такой же смеси нужны 16 л первого сока и 4 л второго. Проверьте pH и вкус всего купажа перед внесением дрожжей. Измеряйте pH готовой смеси. Для яблок и ягод также можно испытать разбавление питьевой водой, если рецепт допускает снижение сахаристости и интенсивности вкуса.",
        sources = arrayOf(ciderPh, deacidification, awriPh)
    )
    // Same 100 mL sample as the grain example, so the factor is again 200, and 0.05 g × 200 = 10 g
    // for 20 L.
    SourcedGuideCard(
        title = "Пример · подкислить яблочный сок",
        body = "Учебный замер: у 20 л яблочного сока pH 4,05. Цель в примере — pH 3,65. В пробу объёмом 100 мл понемногу добавили пищевую яблочную кислоту. Допустим, нужный pH и подходящий вкус получили при 0,05 г. Пересчёт даёт 0,05 × 200 = 10 г на 20 л. Внесите сначала часть расчётного количества, перемешайте и снова измерьте pH. Показания и доза учебные. С другим соком отклик будет отличаться.",
        sources = arrayOf(trialMethod, ciderPh)
    )
}

/**
 * sugarPhResearch and sugarChalk are cited only in this section. The nutrition card at its end
 * cites only the two nutrient sources.
 */
@Composable
private fun SugarAcidity() {
    SourcedGuideCard(
        title = "Почему pH может резко упасть",
        body = "Смесь рафинированного сахара и воды часто имеет слабую буферность. Даже при нормальном старте pH может быстро снизиться и замедлить работу дрожжей. Меряйте готовое сусло после добавления предусмотренной рецептом подкормки, затем проверьте pH и плотность в начале активного брожения и при замедлении. Рабочий диапазон сверяйте с упаковкой дрожжей.",
        sources = arrayOf(sugarPhResearch)
    )
    SourcedGuideCard(
        title = "Что делать, если pH сахарной браги упал",
        body = "Проверьте плотность и сравните pH с рабочим диапазоном дрожжей. Если плотность продолжает снижаться и pH в диапазоне, продолжайте наблюдать. Если нужна коррекция, испытайте пищевой мел Е170 на отдельной пробе. Дождитесь выхода газа и оседания взвеси, повторно измерьте pH и только тогда пересчитывайте добавку на всю партию.",
        sources = arrayOf(awriStuck, sugarChalk)
    )
    SourcedGuideCard(
        title = "Питание для дрожжей",
        body = "Диаммонийфосфат (ДАФ) и дрожжевой автолизат дают дрожжам питание. Подбирайте препарат под сырьё и учитывайте состав готовой смеси для брожения.",
        sources = arrayOf(dapShop, autolysateShop)
    )
}

/**
 * The fourth card states the general scaling rule that the worked examples in this, the grain and
 * the fruit sections apply.
 */
@Composable
private fun AdjustingAcidity() {
    SourcedGuideCard(
        title = "Подкислить · понизить pH",
        body = "Для зернового затора ищите пищевую молочную кислоту Е270 или пищевую ортофосфорную кислоту Е338. Для яблочного сусла подходит пищевая яблочная кислота Е296, для виноградного — винная Е334. Лимонную кислоту Е330 применяйте только в подходящей рецептуре. Для виноградного сусла перед брожением она может повысить летучую кислотность. Проверьте концентрацию на упаковке, отмерьте пищевой раствор и сначала подберите дозу на небольшой пробе.",
        sources = arrayOf(brewingAcids, fruitAcids, dilutionGuide, lacticShop, phosphoricShop)
    )
    // Worked number: adding 2 L of water to 20 L gives 22 L, and 20 / 22 ≈ 0.909, which the text
    // rounds to about 91% of the original acid concentration. That ratio ignores the water's own
    // alkalinity, which is why the card ends by asking for a measured pH.
    SourcedGuideCard(
        title = "Вода и купаж",
        body = "Питьевая вода разбавляет кислоты, сахар и вкус. Щёлочность воды влияет на итоговый pH. Для кислого фруктового сусла можно испытать и купаж с менее кислым соком. После пробы измерьте pH и сахаристость и оцените вкус. Для 20 л сусла с добавлением 2 л воды с низкой щёлочностью расчётная концентрация кислот станет примерно 91% исходной, если считать простое разбавление. Фактический pH измерьте.",
        sources = arrayOf(dilutionGuide, awriPh, ciderPh)
    )
    SourcedGuideCard(
        title = "Пищевой мел Е170",
        body = "Пищевой мел — карбонат кальция Е170. Его применяют, в частности, для раскисления виноградного сусла до брожения. В яблочном соке эффект может отличаться из-за состава кислот. Мел может дать осадок и привкус, поэтому сначала сделайте пробу. Берите карбонат кальция с пищевой маркировкой. Мел при реакции с кислотами выделяет углекислый газ. Вносите его малыми порциями, оставьте место для пены и повторите замер после выхода газа и отстаивания.",
        sources = arrayOf(chalkShop, deacidification)
    )
    // Rule as stated: batch dose = sample dose × batch volume / sample volume, with both volumes
    // in the same unit. For example, 0.30 mL in 100 mL scaled to 20 L gives 0.30 × 20,000 / 100 =
    // 60 mL.
    SourcedGuideCard(
        title = "Как пересчитать дозу с пробы на партию",
        body = "Возьмите контроль без добавки и несколько одинаковых проб. Меняйте только дозу, держите температуру одинаковой, перемешайте и дождитесь стабилизации pH. Доза для партии равна дозе в выбранной пробе, умноженной на отношение объёма партии к объёму пробы. Это масштабирование добавки. Итоговый pH проверяют прибором после перемешивания, желательно начиная с части расчётной дозы.",
        sources = arrayOf(trialMethod, awriPh)
    )
    // This sample is 200 mL rather than the 100 mL of the other examples, so the factor is 20,000
    // / 200 = 100 and 0.10 g becomes 10 g. Using the factor of 200 from the other examples here
    // would double the stated dose.
    SourcedGuideCard(
        title = "Пример · проба с пищевым мелом",
        body = "Допустим, в пробе 200 мл виноградного сусла добавка 0,10 г пищевого мела дала нужный pH после перемешивания, выхода газа и отстаивания. Для 20 л расчёт даёт 0,10 × 100 = 10 г. Внесите сначала часть расчётной дозы. После выхода газа и отстаивания повторно измерьте pH и проверьте вкус. Это учебный пересчёт. Дозу для своей партии определите по собственной пробе.",
        sources = arrayOf(deacidification, awriPh)
    )
}

/**
 * The first two cards are keyed on the pairing of the pH trend with the gravity trend (both
 * falling, or pH low with gravity stalled). The third covers off smells regardless of the numbers.
 */
@Composable
private fun AcidityDiagnosis() {
    SourcedGuideCard(
        title = "pH падает, плотность тоже падает",
        body = "Дрожжи продолжают сбраживать сахар. В исследованиях солодового виски снижение pH было частью нормального хода брожения. Пока плотность снижается и pH остаётся в рабочем диапазоне штамма, продолжайте наблюдать. Не возвращайте сусло к стартовому pH только потому, что показание изменилось.",
        sources = arrayOf(whiskyPh, awriStuck)
    )
    SourcedGuideCard(
        title = "pH ушёл ниже диапазона, плотность перестала падать",
        body = "Подтвердите замер откалиброванным прибором. Проверьте температуру, остаточный сахар, исходную сахаристость и питание дрожжей. Если подтверждён слишком низкий pH, проверьте на пробе мягкую коррекцию подходящим пищевым раскислителем. После внесения запишите повторный замер и проследите, возобновилось ли падение плотности. Для зернового затора дополнительно проверьте, образовался ли сбраживаемый сахар при осахаривании.",
        sources = arrayOf(awriStuck, deacidification)
    )
    // Closing card of the last section. It cites grainBacteria and awriStuck, both of which are
    // also cited by other sections' cards.
    SourcedGuideCard(
        title = "Необычный запах или признаки порчи",
        body = "pH помогает заметить изменение среды, но по одному числу нельзя определить бактерию или подтвердить безопасность партии. При неожиданном запахе и резком изменении показаний проверьте чистоту ёмкости, историю замеров и состояние сусла. Коррекция pH не заменяет санитарную обработку и не устраняет последствия порчи.",
        sources = arrayOf(grainBacteria, awriStuck)
    )
}
