/*
 * Holds the home screen, the calculator screen and the small cards both screens are built from.
 * HomeScreen emits its sections one after another with no container of its own, so the calling
 * layout arranges them. It reports navigation only through its callback parameters. CalcScreen
 * keeps the entered values per calculator id, computes readings during composition once the result
 * is requested, and then adds a BannerSlot for the calculator's category. BannerSlot loads a
 * random category banner each time the lifecycle reaches RESUMED, and tracks views and clicks
 * through MainModel. Text styling comes from the shared colors used by Eyebrow, Heading, InfoCard
 * and Tile.
 */
package ru.ixvono.distill

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import ru.ixvono.calculators.Calculator
import ru.ixvono.calculators.Calculators
import ru.ixvono.data.Banner

/**
 * These are reusable button labels with RowScope receivers, so they can be passed directly as
 * Button or TextButton content.
 */
val openCalculators: @Composable RowScope.() -> Unit = { Text("Открыть калькуляторы", fontWeight = FontWeight.Bold) }

val goToShop: @Composable RowScope.() -> Unit = { Text("Перейти в магазин") }

val testShop: @Composable RowScope.() -> Unit = { Text("Тестовый магазин") }

val telegramButton: @Composable RowScope.() -> Unit = { Text("Telegram") }

val maxButton: @Composable RowScope.() -> Unit = { Text("MAX") }

val calculate: @Composable RowScope.() -> Unit = { Text("Рассчитать") }

val formulaOnSite: @Composable RowScope.() -> Unit = { Text("Формула на сайте") }

/**
 * HomeScreen emits its hero, stats, advertisement slot, tiles and cards as siblings. Their spacing
 * and scrolling depend on the layout that calls it.
 */
@Composable
fun HomeScreen(
    calculators:() -> Unit,store:() -> Unit,openCalc:(String)->Unit,openDemo:()->Unit,
    advertisement:@Composable ()->Unit
){
    Surface(
        shape = RoundedCornerShape(26.dp),
        color = heroColor,
        contentColor = Color.White,
    ) {
        // The image is aligned to the top-end corner of the same Box that holds the text column,
        // so the two overlap. The tagline is capped at 248 dp in width.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Image(
                painter = painterResource(R.drawable.samogon_yug),
                contentDescription = "Самогонщики Юга",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 24.dp, end = 10.dp)
                    .size(106.dp),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(19.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Eyebrow("ЖАРОВНЯ  /  ЛАБОРАТОРИЯ", copper)
                Text("Калькулятор\nвинокура-творца", fontSize = 29.sp,
                    fontWeight = FontWeight.Black, lineHeight = 34.sp)
                Text("Всё для винокурения у тебя в кармане.",
                    color = Color(0xFFE0EAE1), fontSize = 14.sp, lineHeight = 19.sp,
                    modifier = Modifier.widthIn(max = 248.dp))
                Button(calculators, colors = ButtonDefaults.buttonColors(
                    containerColor = copper, contentColor = heroColor)) { Text("Все расчёты") }
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Equal weights split the row into two cards of the same width.
        Stat("76 / 76", "Готовые расчёты", Modifier.weight(1f)); Stat("ОФЛАЙН","Бесплатно, без сети",Modifier.weight(1f))
    }
    advertisement()
    Spacer(Modifier.height(1.dp))
    Eyebrow("БЫСТРЫЙ СТАРТ")
    // Each tile passes a fixed calculator id to openCalc. The screen itself does not check that
    // the id exists.
    Tile("Сахаристость фруктов","Поправка рефрактометра к 20 °C","°Bx",{ openCalc("fruit-brix-temperature") })
    Tile("Рецептурник настоек","Крепость, сахар и выход","✦",{ openCalc("tincture") })
    Tile("Разбавление спирта","Спирт и вода",
         "01", { openCalc("calc-46") }
    )
    Tile("Смешивание спиртов для итоговой крепости",
         "Спирт и вода",
         "02", { openCalc("calc-48") }
    )

    // The content slot adds the image and two text buttons below the card's body text. They
    // forward to the store and openDemo callbacks.
    InfoCard("Магазин «Жаровня»","Каталог, корзина и личный кабинет сайта внутри приложения."){
        Image(
            painter = painterResource(R.drawable.mangal_torg),
            contentDescription = "Жаровня",
            modifier = Modifier.size(128.dp, 82.dp),
        )
        TextButton(store){ Text("Открыть магазин") }
        TextButton(openDemo, content = testShop)
    }
    CommunityLinks()
}


private const val MAX_COMMUNITY = "https://chat.example/max"
private const val TELEGRAM_COMMUNITY = "https://chat.example/telegram"
/**
 * CommunityLinks shows two buttons that open chat links, plus an error line when opening fails.
 */
@Composable
private fun CommunityLinks() {
    val uriHandler = LocalUriHandler.current
    var openError by remember { mutableStateOf(false) }

    // The error hint is shown only when the link could not be opened.
    fun open(link: String) {
        // A successful open clears an error left by an earlier failed attempt. Only
        // IllegalArgumentException is turned into the hint; other exceptions are not caught here.
        openError = try {
            uriHandler.openUri(link)
            false
        } catch (e: IllegalArgumentException) {
            true
        }
    }

    InfoCard(
        title = "Самогонщики Юга",
        body = "Обсуждайте рецепты, задавайте вопросы и делитесь опытом в чатах сообщества.",
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(
                onClick = { open(TELEGRAM_COMMUNITY) },
                modifier = Modifier.weight(1f),
            ) { Text("Telegram") }
            OutlinedButton(
                onClick = { open(MAX_COMMUNITY) },
                modifier = Modifier.weight(1f),
            ) { Text("MAX") }
        }
        if (openError) {
            Text(
                text = "Не удалось открыть ссылку. Попробуйте ещё раз.",
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Stat draws a compact value-over-label card. Its width comes from the modifier the caller passes
 * in.
 */
@Composable private fun Stat(value:String,label:String,modifier:Modifier){
    Surface(modifier, shape=RoundedCornerShape(16.dp), color=softPine){
        Column(Modifier.padding(13.dp), verticalArrangement=Arrangement.Top){
            Text(value,fontSize=17.sp,fontWeight=FontWeight.ExtraBold); Text(label,color=muted,fontSize=12.sp)
        }
    }
}

@Composable fun Heading(title:String,subtitle:String){
    Column(verticalArrangement=Arrangement.spacedBy(4.dp)){
        Text(title,color=forest,fontSize=26.sp,fontWeight=FontWeight.Black,lineHeight=30.sp)
        Text(subtitle,color=muted,fontSize=14.sp,lineHeight=19.sp)
    }
}

@Composable fun Eyebrow(text:String,color:Color=muted){
    Text(text,color=color,fontSize=11.sp,fontWeight=FontWeight.Bold,letterSpacing=1.2.sp)
}

/**
 * The content slot defaults to nothing. When supplied, it is placed after the body text in the
 * same column with 8 dp spacing.
 */
@Composable fun InfoCard(title:String,body:String,content:@Composable ColumnScope.()->Unit={}){
    Surface(Modifier.fillMaxWidth(), shape=RoundedCornerShape(18.dp), color=cardWhite, contentColor=forest){
        Column(Modifier.padding(16.dp), verticalArrangement=Arrangement.spacedBy(8.dp)){
            Text(title,fontSize=17.sp,fontWeight=FontWeight.Bold); Text(body,color=muted,fontSize=14.sp,lineHeight=19.sp); content()
        }
    }
}

/**
 * The whole surface is clickable. The mark shows on one line in a 46 dp square, and the caption is
 * cut with an ellipsis after two lines.
 */
@Composable fun Tile(title:String,caption:String,mark:String,onClick:()->Unit){
    Surface(onClick, Modifier.fillMaxWidth(), shape=RoundedCornerShape(18.dp), color=cardWhite, contentColor=forest){
        Row(Modifier.padding(14.dp), horizontalArrangement=Arrangement.spacedBy(12.dp), verticalAlignment=Alignment.CenterVertically){
            Surface(shape=RoundedCornerShape(12.dp), color=softPine){
                Box(Modifier.size(46.dp), contentAlignment=Alignment.Center){ Text(mark,fontWeight=FontWeight.Bold,maxLines=1) }
            }
            Column(Modifier.weight(1f)){
                Text(title,fontWeight=FontWeight.Bold); Text(caption,color=muted,fontSize=13.sp,maxLines=2,overflow=TextOverflow.Ellipsis)
            }
        }
    }
}

/** Ошибка последнего действия витрины, если она есть. */
@Composable fun Feedback(state:StoreState){
    // Nothing is drawn when there is no error.
    state.error?.let{ Text(it,color=MaterialTheme.colorScheme.error) }
}

/** Один баннер категории; пустой результат, когда баннеров нет. */
private suspend fun loadBanner(model:MainModel,category:String):Result<Banner?> =
    runCatching{ model.banners(category).randomOrNull() }

/**
 * A chip counts as selected when its name equals current. Tapping a chip only reports that name
 * through select.
 */
@Composable fun Categories(groups:List<String>,current:String,select:(String)->Unit){
    LazyRow(horizontalArrangement=Arrangement.spacedBy(8.dp)) {
        items(groups) { group ->
            FilterChip(
                selected = group == current,
                onClick = { select(group) },
                label = { Text(group) },
            )
        }
    }
}

@Composable fun CalcScreen(calc:Calculator,model:MainModel,openProduct:(String)->Unit){
    val uriHandler = LocalUriHandler.current
    // Inputs start from each field's example value and reset when the calculator id changes. The
    // list is indexed in the same order as calc.fields.
    val inputs = rememberSaveable(calc.id) { mutableStateOf(ArrayList(calc.fields.map { it.example })) }
    val showResult = rememberSaveable(calc.id) { mutableStateOf(false) }
    // The eyebrow shows the category in upper case and a ready marker.
    Eyebrow("${calc.category.uppercase()}  /  ${if(calc.ready)"ОФЛАЙН" else "В ПЛАНЕ"}")
    // A blank description is replaced by a notice that the formula has not yet been moved over and
    // checked.
    Heading(calc.title,calc.description.ifBlank{"Формула ещё не перенесена и не проверена."})
    if(!calc.ready) InfoCard("Ожидает переноса","Расчёт появится после проверки исходной формулы и контрольных примеров.")
    else {
        calc.fields.forEachIndexed { i, f ->
            OutlinedTextField(
                value = inputs.value[i],
                onValueChange = { value ->
                    // Longer input is ignored; editing hides the previous result.
                    if (value.length <= 26) {
                        // A fresh copy is written instead of mutating the list in place. The state
                        // then receives an unequal value and triggers recomposition.
                        inputs.value = ArrayList(inputs.value).also { it[i] = value }
                        showResult.value = false
                    }
                },
                label = { Text(f.label) },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
        // The button only sets the flag. The calculation itself runs during composition below, so
        // it is redone on every recomposition while the result is shown.
        Button(onClick = { showResult.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Рассчитать") }
        // If calculate throws, the exception message is shown instead of a result, or a generic
        // hint when the message is null.
        if(showResult.value) runCatching { calc.calculate(inputs.value) }.onSuccess { readings ->
            Surface(shape=RoundedCornerShape(19.dp), color=heroColor, contentColor=Color.White) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement=Arrangement.spacedBy(10.dp)){
                    Eyebrow("РЕЗУЛЬТАТ",copper); readings.forEach{Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp)){Text(it.label,Modifier.weight(1f),color=Color(0xFFE0EAE1));Text("${it.display()} ${it.unit}",fontWeight=FontWeight.Bold)}}
                }
            }
        }.onFailure {Text(it.message?:"Проверьте данные",color=MaterialTheme.colorScheme.error)}
        // The link is Calculators.SOURCE followed by "#" and the calculator id. Any exception from
        // opening it is swallowed, and nothing is shown.
        TextButton({ runCatching { uriHandler.openUri("${Calculators.SOURCE}#${calc.id}") } }){Text("Страница калькулятора")}
    }
    // The banner slot appears for both ready and not-yet-ready calculators.
    BannerSlot(calc.category,model,openProduct)
}
/**
 * BannerSlot draws one category banner as a Tile and reports its views and clicks.
 */
@Composable private fun BannerSlot(category:String,model:MainModel,openProduct:(String)->Unit){
    // Both states are keyed on category, so switching category drops the old banner and its
    // visibility.
    val banner=remember(category){mutableStateOf<Banner?>(null)}
    val visible=remember(category){mutableStateOf(false)}
    val owner=LocalLifecycleOwner.current
    val resumed=owner.lifecycle.currentStateAsState()
    // repeatOnLifecycle reruns the block each time the lifecycle reaches RESUMED. The banner is
    // cleared first, so the slot stays empty until the new load finishes, and may pick a different
    // banner.
    LaunchedEffect(category,owner.lifecycle){owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED){banner.value=null;banner.value=loadBanner(model,category).getOrNull()}}
    banner.value?.let{shown->
        // A view is counted after the banner has stayed visible on a resumed screen for a moment.
        LaunchedEffect(shown.id,visible.value,resumed.value){
            // A key change within 350 ms cancels the pending view. Each time the effect starts
            // again with the banner visible and resumed and the delay passes, model.track records
            // another view.
            if(visible.value&&resumed.value==Lifecycle.State.RESUMED){delay(350);model.track(shown,"view")}
        }
        Column(Modifier.onGloballyPositioned{
            // Visible when at least half of the banner's height is inside the window.
            val r=it.boundsInWindow()
            // For example, a banner 200 px tall with 120 px inside the window gives 120 >= 100, so
            // it counts as visible. A zero visible width always makes it invisible.
            visible.value=r.bottom-r.top>=it.size.height*.5f&&r.right-r.left>0
        },verticalArrangement=Arrangement.spacedBy(7.dp)){
            Eyebrow("ПРЕДЛОЖЕНИЕ  /  ДЕМО")
            // The click is tracked before openProduct navigates away, using the banner's
            // productId.
            Tile(shown.title,shown.body,"↗") { model.track(shown,"click"); openProduct(shown.productId) }
        }
    }
}
