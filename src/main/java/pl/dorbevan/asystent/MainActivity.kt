package pl.dorbevan.asystent

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            DorbevanTheme {
                // A null value means settings are still loading; the when below renders nothing
                // until the first non-null value arrives.
                val settings = vm.settings.collectAsState().value
                // rememberSaveable keeps the chosen tab and the settings flag across rotation and
                // process recreation; Tab must stay saveable in a Bundle.
                var tab by rememberSaveable { mutableStateOf(Tab.START) }
                var showSettings by rememberSaveable { mutableStateOf(false) }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(DorbevanColors.background)
                        .imePadding(),
                ) {
                    when {
                        settings == null -> { /* ładowanie */ }
                        // Settings replace the whole screen, including the bottom bar, and take
                        // priority over whichever tab is selected; closing returns to that same
                        // tab.
                        showSettings -> SettingsScreen(settings, vm, onBack = { showSettings = false })
                        else -> Column(Modifier.fillMaxSize()) {
                            // Weight 1 lets the tab content take all height left over after the
                            // bottom bar is measured, so the bar is never pushed off screen.
                            Box(Modifier.weight(1f)) {
                                when (tab) {
                                    Tab.START -> StartScreen(
                                        settings = settings,
                                        vm = vm,
                                        onOpenSettings = { showSettings = true },
                                        onOpenCards = { tab = Tab.CARDS },
                                        onOpenVacation = { tab = Tab.VACATION },
                                        onOpenTemplates = { tab = Tab.SURVEY },
                                    )
                                    Tab.CARDS -> CardsScreen()
                                    Tab.VACATION -> VacationScreen(settings, vm)
                                    // The survey tab shows the templates screen.
                                    Tab.SURVEY -> TemplatesScreen(settings, vm)
                                }
                            }
                            BottomBar(tab) { tab = it }
                        }
                    }
                }
            }
        }
    }
}
