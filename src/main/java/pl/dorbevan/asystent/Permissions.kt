/*
 * Shows two main-screen cards: a banner that lists runtime permissions still missing and lets the
 * user request them or open the app's system settings page, and a card that switches between test
 * mode and real SMS sending. The banner keeps the missing list in local state and refreshes it
 * from Perms.missing at first composition, on every lifecycle resume, and after the permission
 * dialog returns. The test-mode card holds no state of its own; it reads Settings and writes back
 * through the view model.
 */
package pl.dorbevan.asystent

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

@Composable
fun PermissionsBanner() {
    val context = LocalContext.current
    // Computed once on first composition; remember keeps it across recompositions, so it changes
    // only through the resume effect and the launcher callback below.
    var missing by remember { mutableStateOf(Perms.missing(context)) }

    // Re-check on resume, e.g. after returning from the system settings screen.
    LifecycleResumeEffect(Unit) {
        missing = Perms.missing(context)
        // There is nothing to undo on pause, but LifecycleResumeEffect requires this block.
        onPauseOrDispose { }
    }

    // The callback ignores the result map and queries Perms.missing again, so the banner follows
    // the real grant state rather than the dialog's answer.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { missing = Perms.missing(context) }

    // Returning before DorbevanCard means nothing is drawn once every permission is granted.
    if (missing.isEmpty()) return

    DorbevanCard {
        Text(
            "Brakuje zgód – automat jeszcze nie działa",
            style = MaterialTheme.typography.titleMedium,
            color = DorbevanColors.Brand,
        )
        // Each missing entry is turned into its label, the labels are joined with ", ", and a
        // period is added at the end.
        Hint("Potrzebne do: " + missing.joinToString(", ") { Perms.label(it) } + ".")
        PrimaryButton(
            text = "Nadaj zgody",
            onClick = { launcher.launch(Perms.all()) },
            modifier = Modifier.fillMaxWidth(),
        )
        Hint(
            "Jeśli Android nie pozwala włączyć SMS-ów lub rejestru połączeń " +
                "(aplikacja spoza sklepu): otwórz ustawienia aplikacji, dotknij ⋮ w " +
                "prawym górnym rogu i wybierz „Zezwól na ustawienia z ograniczeniami”. " +
                "Potem wróć i dotknij „Nadaj zgody” jeszcze raz.",
        )
        // The NEW_TASK flag lets startActivity work even when the context is not an Activity.
        SecondaryButton(
            text = "Otwórz ustawienia aplikacji",
            onClick = {
                context.startActivity(
                    Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun TestModeCard(s: Settings, vm: MainViewModel) {
    DorbevanCard {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (s.dryRun) "Tryb testowy: SMS-y NIE są wysyłane" else "Wysyłam prawdziwe SMS-y",
                    style = MaterialTheme.typography.titleSmall,
                    color = if (s.dryRun) DorbevanColors.Ink else DorbevanColors.Brand,
                )
                Hint(
                    if (s.dryRun)
                        "Odpowiedzi zapisują się tylko w Karty → Dziennik. Włącz wysyłanie, gdy skończysz testy."
                    else
                        "Automat naprawdę odpisuje z Twojego numeru, po Twojej stawce SMS.",
                )
            }
            // The switch means "really sending", the opposite of dryRun, so both the shown value
            // and the stored value are negated: turning it on stores dryRun = false.
            DorbevanSwitch(!s.dryRun) { vm.set(Keys.dryRun, !it) }
        }
    }
}
