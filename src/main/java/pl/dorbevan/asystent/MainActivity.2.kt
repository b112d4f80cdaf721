package pl.dorbevan.asystent

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemGestureInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // treść pod paskami systemowymi (UI maluje własne tło + insety);
        // ciemne ikony na przezroczystym pasku
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
        )
        setContent {
            DorbevanTheme {
                Surface(Modifier.fillMaxSize(), color = DorbevanColors.bg) {
                    // The activation flag is read once per composition; recreate() after
                    // activation rebuilds the activity so this branch is read again and shows the
                    // main app.
                    if (getSharedPreferences(ActivateFlow.PREFS, MODE_PRIVATE)
                            .getBoolean(ActivateFlow.KEY_DONE, false)
                    ) {
                        DorbevanApp()
                    } else {
                        ActivateFlow(
                            sender = SmsSender(applicationContext),
                            onActivated = { recreate() },
                        )
                    }
                }
            }
        }
    }
}

private enum class Tab(val label: String, val icon: ImageVector) {
    HOME("Start", Icons.Default.Home),
    WORK("Praca", Icons.Default.CalendarMonth),
    TEMPLATES("Wiadomości", Icons.Default.ChatBubbleOutline),
    LOG("Log", Icons.AutoMirrored.Filled.List),
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DorbevanApp(vm: MainViewModel = viewModel()) {
    var tab by remember { mutableStateOf(Tab.HOME) }
    var log by remember { mutableStateOf(emptyList<DbLog>()) }
    var editing by remember { mutableStateOf<Msg?>(null) }

    // Switching to FIRM also turns off the missed-call trigger before the mode itself is stored;
    // both writes go through the view model's coroutine scope.
    val onModeChange: (Mode) -> Unit = { newMode ->
        if (newMode == Mode.FIRM) vm.set(Keys.trigMissed, false)
        vm.set(Keys.mode, newMode)
    }

    // historia do zakładki LOG — świeża przy każdym wejściu na nią
    LaunchedEffect(tab) {
        if (tab == Tab.LOG) {
            withContext(Dispatchers.IO) {
                // The database read runs on the IO dispatcher; only the state assignment follows
                // it.
                log = Db.get(vm.getApplication()).logs(100)
            }
        }
    }

    // maksymalna wysokość strony liczona z dostępnej wysokości ekranu
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val usableHeightDp = maxHeight
        // Page height limit is derived from the full height available to this box, before the
        // bottom bar and padding are taken off.
        val pageMaxHeightDp = work.calcPageMaxHeightDp(usableHeightDp)

    // Children open the editor sheet by setting editing through LocalMsgEdit rather than receiving
    // a callback parameter.
    CompositionLocalProvider(
        LocalMsgEdit provides { editing = it },
        LocalPageMaxHeight provides pageMaxHeightDp,
    ) {
    Scaffold(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Ekran ${tab.label}" },
        containerColor = DorbevanColors.bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = { BottomBar(tab) { tab = it } },
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 24.dp),
        ) {
            // Each page gets the remaining height under weight(1f), so WORK and TEMPLATES must
            // handle their own scrolling; HOME scrolls its whole column.
            val page = Modifier.weight(1f)
            when (tab) {
                Tab.WORK -> WorkScreen(vm, modifier = page)
                Tab.TEMPLATES -> TemplatesScreen(vm, modifier = page)
                Tab.HOME -> Column(
                    page.verticalScroll(rememberScrollState()).padding(bottom = 12.dp),
                ) {
                    OverviewSection(vm)
                    Spacer(Modifier.height(14.dp))
                    HomeSections(vm, onModeChange)
                }
                Tab.LOG -> Column(page.padding(bottom = 12.dp)) { LogTab(log) }
            }
        }
    }
    }

    // The sheet exists only while editing is non-null; dismissing it or finishing the editor sets
    // it back to null.
    editing?.let { e ->
        ModalBottomSheet(
            onDismissRequest = { editing = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = DorbevanColors.bg,
        ) {
            // odstęp od krawędzi, aby gesty systemowe nie przechwytywały edycji
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = WindowInsets.systemGestureInsets.getLeft(LocalDensity.current, LayoutDirection.Rtl).dp + 24.dp,
                        end = WindowInsets.systemGestureInsets.getRight(LocalDensity.current, LayoutDirection.Rtl).dp + 24.dp,
                    ),
            ) {
                MsgEditorSheet(e, vm) { editing = null }
            }
        }
    }
    }
}

// dolny pasek zakładek
@Composable
private fun BottomBar(selected: Tab, onSelect: (Tab) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .height(64.dp),
    ) {
        // Tabs are drawn in enum declaration order, so reordering Tab reorders the bar.
        for (t in Tab.entries) {
            val active = t == selected
            val color = if (active) DorbevanColors.brand else DorbevanColors.inkMuted
            // Each item takes an equal share of the width and fills the full 64 dp height, so the
            // whole cell is clickable, not just the icon.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clickable { onSelect(t) }
                    .padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(t.icon, contentDescription = t.label, tint = color)
                Text(
                    t.label,
                    color = color,
                    fontSize = 12.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
                )
            }
        }
    }
}
