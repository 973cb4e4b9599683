/*
 * Draws the app shell and routes between screens with a single saveable string. The open helper
 * sets that string together with itemId, which means a calculator id, product id or article slug
 * depending on the screen. Back and the app-bar arrow both go through the action built from the
 * same state holders that the top-level close function takes, and close maps each screen to its
 * parent. The guide runs in this order: startGuide remembers the current screen and shows the
 * account dialog. Its dismiss button opens the calculators tab while the guide stays active, so
 * the step card floats over later screens. nextGuideStep then advances through GuideStep, and
 * finishGuide records completion and restores the remembered screen.
 */
package ru.ixvono.distill

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutBoundsHolder
import androidx.compose.ui.layout.layoutBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.ixvono.calculators.Calculators
import ru.ixvono.distill.ComposableSingletonsAppGuide as Guide
import ru.ixvono.distill.ComposableSingletonsMainActivity as Bar

/**
 * The app's shell: top bar, bottom bar of [Tab] and the screen named by a string state. Tabs are
 * named by [Tab.name]; other screens: calc, demo, product, basket, profile, article, published,
 * inbox, settings, account, register, guide.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MangalApp(
    model: MainModel,
    enabled: Boolean,
    news: AppNews,
    openInbox: Int,
    onSetPalette: (AppPalette) -> Unit,
    onNotificationPermission: () -> Unit,
    onCheckUpdates: () -> Unit,
) {
    // rememberSaveable keeps the current screen across configuration changes. The app starts on
    // the home tab.
    val screen = rememberSaveable { mutableStateOf(Tab.HOME.name) }
    // Tab clicks pass an empty id, so moving between tabs drops any selected item.
    val itemId = rememberSaveable { mutableStateOf("") }
    // Non-empty only while a product shown from a calculator is open. close uses it to return to
    // that calculator.
    val previousCalculator = rememberSaveable { mutableStateOf("") }
    // Remembers whether settings were reached from the inbox or the account screen. When empty,
    // close falls back to account.
    val settingsParent = rememberSaveable { mutableStateOf("") }
    // The return screen for registration. When empty, close falls back to account.
    val registrationParent = rememberSaveable { mutableStateOf("") }
    // Empty while no guide runs; otherwise the screen the guide returns to.
    val guideReturn = rememberSaveable { mutableStateOf("") }
    // Reset to CHOOSE by both startGuide and finishGuide.
    val guideStep = rememberSaveable { mutableStateOf(GuideStep.CHOOSE) }
    val context = LocalContext.current
    // The file where finishGuide records that the guide was completed or skipped.
    val guidePreferences = remember { context.getSharedPreferences("app_guide", Context.MODE_PRIVATE) }
    // Built once with no keys. This works because the MutableState objects it captures stay the
    // same for the composable's lifetime.
    val close = remember { CloseAction(model, screen, previousCalculator, itemId, settingsParent, registrationParent) }
    val state by model.state.collectAsState()
    val basket by model.basket.collectAsState()
    // Saveable, so an open appearance dialog survives rotation.
    var appearance by rememberSaveable { mutableStateOf(false) }
    // The scroll column records its bounds here, and HomeOffer receives the holder.
    val viewport = remember { LayoutBoundsHolder() }
    // The guide counts as running exactly while it has a screen to return to.
    val guiding = guideReturn.value.isNotEmpty()
    // The id defaults to the current item, so calling open without one keeps the selection. For
    // example, open("basket") keeps the last product id.
    fun open(target: String, id: String = itemId.value) { itemId.value = id; screen.value = target }

    // Keyed on the counter value, so each new positive value opens the inbox once. Zero does
    // nothing, and repeating the same value does not reopen it.
    LaunchedEffect(openInbox) { if (openInbox > 0) open("inbox") }
    // Runs each time enabled becomes true, including the first composition if it starts true.
    LaunchedEffect(enabled) { if (enabled) onNotificationPermission() }
    // Disabled on the home tab, so system back there falls through to the default behaviour.
    BackHandler(enabled = screen.value != Tab.HOME.name, onBack = close)

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {},
                    navigationIcon = { if (screen.value != Tab.HOME.name) IconButton(close, content = Bar.arrowBackIcon) },
                    actions = {
                        IconButton({ appearance = true }, content = Bar.appearanceIcon)
                        IconButton({ open("inbox") }) {
                            // The badge appears only when something is unread. A count of 0 shows
                            // a plain bell.
                            BadgedBox({ if (news.unread > 0) Badge { Text(news.unread.toString()) } }, content = Bar.notificationsBadgeIcon)
                        }
                        IconButton({ open("account") }, content = Bar.profileIcon)
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = paper),
                )
                // The demo store's extra actions appear only on its four screens.
                if (screen.value in setOf("demo", "product", "basket", "profile")) {
                    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        TextButton(RefreshAction(model), content = Bar.refreshTextButton)
                        TextButton({ open("basket") }, content = Bar.demoCartTextButton)
                        TextButton({ open("profile") }, content = Bar.demoProfileTextButton)
                    }
                }
            }
        },
        bottomBar = {
            NavigationBar(containerColor = cardWhite) {
                // Tab.entries order sets the bar order. A tab is highlighted only while its own
                // name is the current screen.
                Tab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = screen.value == tab.name,
                        onClick = { open(tab.name, "") },
                        icon = { Icon(tab.icon, null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
        containerColor = paper,
    ) { padding ->
        val web = Modifier.fillMaxSize().padding(padding)
        // The final 18.dp padding comes after verticalScroll, so it scrolls with the content. The
        // bounds are taken before scrolling, so they describe the visible viewport.
        val scroll = Modifier.fillMaxSize().padding(padding).layoutBounds(viewport).verticalScroll(rememberScrollState()).padding(18.dp)
        // Screens wrapped in page get the scrolling column. The others get the plain web modifier.
        val page: @Composable (@Composable () -> Unit) -> Unit = { content ->
            Column(scroll, verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
        }
        Box(Modifier.fillMaxSize()) {
            when (screen.value) {
                Tab.HOME.name -> page {
                    // A known calculator id opens it directly, and any other id lands on the
                    // calculators tab. The store keeps the current itemId. The offer is enabled
                    // only while the home tab is visible.
                    HomeScreen(
                        calculators = { open(Tab.CALC.name, "") },
                        store = { open(Tab.STORE.name) },
                        openCalc = { id -> open(if (Calculators.all.any { it.id == id }) "calc" else Tab.CALC.name, id) },
                        openDemo = { model.refresh(); open("demo") },
                        advertisement = { HomeOffer(model, viewport, enabled && screen.value == Tab.HOME.name) },
                    )
                }
                // Tells the calculators screen the guide is active only during its CHOOSE step.
                Tab.CALC.name -> OfflineCalculators(web, itemId.value, model, guiding && guideStep.value == GuideStep.CHOOSE, close)
                // The build flag picks between the Bitrix catalog and the store's catalog page.
                Tab.STORE.name -> if (BuildConfig.BITRIX_CATALOG) BitrixCatalogScreen(web, close) else OnlineStore(StorePage.CATALOG, web, close)
                Tab.BASKET.name -> OnlineStore(StorePage.BASKET, web, close)
                // The first callback opens an in-app article and the second opens the published
                // web page, both by id.
                Tab.ARTICLES.name -> page { Articles({ open("article", it) }, { open("published", it) }) }
                "article" -> page { ArticleScreen(itemId.value) }
                "published" -> OnlineStore(PublishedArticles.path(itemId.value) ?: "/blog/", web, close)
                "calc" -> page {
                    // An id that matches no calculator leaves the page empty.
                    Calculators.all.firstOrNull { it.id == itemId.value }?.let { calc ->
                        CalcScreen(calc, model) { previousCalculator.value = calc.id; open("product", it) }
                    }
                }
                "demo" -> page { StoreScreen(state, RefreshAction(model)) { previousCalculator.value = ""; open("product", it) } }
                "product" -> page {
                    // Runs once per entry to this screen. It refreshes only when the product is
                    // missing from state, for example after the app was restored onto this screen.
                    LaunchedEffect(Unit) { if (state.products.none { it.id == itemId.value }) model.refresh() }
                    // Shows nothing until the product is in state. The quantity is 0 when the
                    // basket has no line for it.
                    state.products.firstOrNull { it.id == itemId.value }?.let { product ->
                        ProductScreen(product, basket.firstOrNull { it.productId == product.id }?.quantity ?: 0) { model.change(product, 1) }
                    }
                }
                "basket" -> page { BasketScreen(state, basket, model) { open("demo") } }
                "profile" -> page {
                    // Reloads the profile every time this screen is entered.
                    LaunchedEffect(Unit) { model.loadProfile() }
                    ProfileScreen(state, model)
                }
                "inbox" -> page {
                    // Keyed on the unread count, so items that arrive while the inbox is open are
                    // marked read as well.
                    LaunchedEffect(news.unread) { news.readNews() }
                    // Settings opened from here return to the inbox.
                    AppInbox(news, { open("published", it) }) { settingsParent.value = "inbox"; open("settings") }
                }
                "settings" -> page { AppSettings(news, onCheckUpdates) }
                "account" -> Column(web) {
                    // The weight gives the store view all the height left above the button rows.
                    OnlineStore(StorePage.PROFILE, Modifier.fillMaxWidth().weight(1f), close)
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        TextButton({ settingsParent.value = "account"; open("settings") }) { Text("Настройки приложения") }
                        // Starts the guide from the account screen.
                        TextButton(StartGuideAction(screen, guideReturn, guideStep, model, itemId, previousCalculator), content = Bar.showTrainingTextButton)
                    }
                    // Registration opened from here returns to account.
                    TextButton({ registrationParent.value = "account"; open("register") }, Modifier.padding(horizontal = 8.dp), content = Bar.loginTextButton)
                }
                "register" -> OnlineStore(StorePage.REGISTER, web, close)
                "guide" -> AlertDialog(
                    onDismissRequest = FinishGuideAction(guidePreferences, guideStep, guideReturn, model, screen, itemId, previousCalculator),
                    title = Guide.accountTitle,
                    text = Guide.guideContent,
                    confirmButton = {
                        Button({ registrationParent.value = guideReturn.value; finishGuide(guidePreferences, guideStep, guideReturn, model, screen, itemId, previousCalculator); open("register") }, content = Guide.registerButtonLabel)
                    },
                    dismissButton = { TextButton({ open(Tab.CALC.name, "") }, content = Guide.continueWithoutRegistrationLabel) },
                    icon = Guide.emptyBlock,
                )
            }
            // The step card floats over every screen while the guide runs, except during the guide
            // dialog itself.
            if (guiding && screen.value != "guide") {
                // The scaffold padding keeps the card above the navigation bar.
                Surface(
                    Modifier.align(Alignment.BottomCenter).padding(padding).padding(12.dp),
                    shape = RoundedCornerShape(18.dp), color = heroColor, contentColor = Color.White,
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(guideStep.value.title, fontWeight = FontWeight.Bold)
                        Text(guideStep.value.body)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            // Skipping ends the guide the same way finishing does.
                            TextButton(FinishGuideAction(guidePreferences, guideStep, guideReturn, model, screen, itemId, previousCalculator), content = Guide.skipButtonLabel)
                            // On the last step this advances into finishGuide.
                            Button(NextGuideStepAction(guideStep, model, screen, itemId, previousCalculator, guidePreferences, guideReturn)) {
                                // The label changes on the last GuideStep, because pressing it
                                // there ends the guide.
                                Text(if (guideStep.value == GuideStep.entries.last()) "Готово" else "Далее")
                            }
                        }
                    }
                }
            }
        }
    }
    // Drawn outside the Scaffold. Choosing a palette is passed straight to the caller, and closing
    // only hides the dialog.
    if (appearance) AppearanceDialog(onSetPalette) { appearance = false }
}

/** Back: a product opened from a calculator returns to it; other screens return to their parent. */
internal fun close(
    model: MainModel,
    screen: MutableState<String>,
    previousCalculator: MutableState<String>,
    itemId: MutableState<String>,
    settingsParent: MutableState<String>,
    registrationParent: MutableState<String>,
) {
    // Feedback is cleared before every back step, so a message does not carry over to the parent
    // screen.
    model.clearFeedback()
    // A product opened from calculator "x" returns to calc with itemId "x" and clears
    // previousCalculator, so the next back goes to home. Any screen not listed also goes to home.
    screen.value = when (screen.value) {
        "product" -> if (previousCalculator.value.isNotEmpty()) "calc".also { itemId.value = previousCalculator.value; previousCalculator.value = "" } else "demo"
        "basket", "profile" -> "demo"
        "article", "published" -> Tab.ARTICLES.name
        "settings" -> settingsParent.value.ifEmpty { "account" }
        "register" -> registrationParent.value.ifEmpty { "account" }
        else -> Tab.HOME.name
    }
}

/** The guide starts with the account card and then walks its steps from the calculators page. */
internal fun startGuide(
    screen: MutableState<String>,
    guideReturn: MutableState<String>,
    guideStep: MutableState<GuideStep>,
    model: MainModel,
    itemId: MutableState<String>,
    previousCalculator: MutableState<String>,
) {
    // Clears feedback before the guide's first screen.
    model.clearFeedback()
    // Kept if already set, so restarting the guide still returns to the screen where it first
    // began.
    if (guideReturn.value.isEmpty()) guideReturn.value = screen.value
    // Every start begins at the first step with no selected item.
    guideStep.value = GuideStep.CHOOSE
    itemId.value = ""
    previousCalculator.value = ""
    // Shows the account dialog first. The step card stays hidden while this screen is active.
    screen.value = "guide"
}

/** CHOOSE on the calculators page, INBOX at the bell, SETTINGS at the profile; after the last the guide ends. */
internal fun nextGuideStep(
    guideStep: MutableState<GuideStep>,
    model: MainModel,
    screen: MutableState<String>,
    itemId: MutableState<String>,
    previousCalculator: MutableState<String>,
    guidePreferences: SharedPreferences,
    guideReturn: MutableState<String>,
) {
    // Past the last entry getOrNull gives null, which ends the guide instead of advancing.
    val next = GuideStep.entries.getOrNull(guideStep.value.ordinal + 1)
        ?: return finishGuide(guidePreferences, guideStep, guideReturn, model, screen, itemId, previousCalculator)
    guideStep.value = next
    // The SETTINGS step moves to account, and every other step moves to home.
    screen.value = if (next == GuideStep.SETTINGS) "account" else Tab.HOME.name
}

/** Skip or finish: records the guide as seen and returns to the screen it started from. */
internal fun finishGuide(
    guidePreferences: SharedPreferences,
    guideStep: MutableState<GuideStep>,
    guideReturn: MutableState<String>,
    model: MainModel,
    screen: MutableState<String>,
    itemId: MutableState<String>,
    previousCalculator: MutableState<String>,
) {
    // apply writes the flag to disk in the background.
    guidePreferences.edit().putBoolean("finished", true).apply()
    model.clearFeedback()
    // Read before guideReturn is cleared below. An empty value falls back to home.
    screen.value = guideReturn.value.ifEmpty { Tab.HOME.name }
    // Clearing this ends guiding, which hides the step card.
    guideReturn.value = ""
    guideStep.value = GuideStep.CHOOSE
    itemId.value = ""
    previousCalculator.value = ""
}
