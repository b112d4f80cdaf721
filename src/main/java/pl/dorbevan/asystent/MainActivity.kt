/*
 * Hosts the app's Compose UI: it collects the settings from the activity's view model and draws
 * nothing but the background until they arrive. Once loaded, it shows either the settings screen
 * or one tab screen above a bottom bar. The chosen tab and the settings flag are held in
 * rememberSaveable state, and both are changed only through callbacks passed to the screens and
 * the bar.
 */
package pl.dorbevan.asystent

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    /**
     * Scoped by viewModels() to this activity, so one instance outlives configuration changes and
     * is handed to every screen that needs it.
     */
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            DorbevanTheme {
                // Stays null until the view model supplies settings; reading the collected state
                // here recomposes this block on each new value.
                val settings = vm.settings.collectAsState().value
                // rememberSaveable keeps the open tab and the settings flag across recreation,
                // such as rotation.
                var tab by rememberSaveable { mutableStateOf(Tab.START) }
                var showSettings by rememberSaveable { mutableStateOf(false) }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(DorbevanColors.Background)
                        .imePadding(),
                ) {
                    // Branch order matters: the null check comes first so later screens get
                    // non-null settings, and the settings screen replaces both the tabs and the
                    // bottom bar.
                    when {
                        settings == null -> { /* ładowanie */ }
                        showSettings -> SettingsScreen(settings, vm, onBack = { showSettings = false })
                        else -> Column(Modifier.fillMaxSize()) {
                            // weight(1f) gives the tab content all the height left after the 64dp
                            // bar, which keeps the bar at the bottom.
                            Box(Modifier.weight(1f)) {
                                when (tab) {
                                    // The start screen switches tabs by setting tab; its templates
                                    // callback selects Tab.SURVEY, which renders TemplatesScreen.
                                    Tab.START -> StartScreen(
                                        settings = settings,
                                        model = vm,
                                        onOpenSettings = { showSettings = true },
                                        onGoCards = { tab = Tab.CARDS },
                                        onGoVacation = { tab = Tab.VACATION },
                                        onGoTemplates = { tab = Tab.SURVEY },
                                    )
                                    Tab.CARDS -> CardsScreen()
                                    Tab.VACATION -> VacationScreen(settings, vm)
                                    Tab.SURVEY -> TemplatesScreen(settings, vm)
                                }
                            }
                            // A tap in the bar writes the new tab back here, and that recomposes
                            // both the content and the bar.
                            BottomBar(tab) { tab = it }
                        }
                    }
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
        // One equal-width cell per Tab entry, in declaration order.
        for (t in Tab.entries) {
            val active = t == selected
            val color = if (active) DorbevanColors.Brand else DorbevanColors.InkMuted
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clickable { onSelect(t) }
                    .padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The label doubles as the icon's accessibility description.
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
