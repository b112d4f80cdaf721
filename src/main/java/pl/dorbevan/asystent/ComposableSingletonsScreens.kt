/*
 * Keeps fixed composable lambdas in one object, so every use of a field gets the same lambda
 * instance; the labels take their colours from DorbevanColors.
 */
package pl.dorbevan.asystent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
* A compile-time cache of the Composable lambdas.
*/
internal object ComposableSingletonsScreens {
    val emptyContent: @Composable () -> Unit = {}

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, whose content lambdas
     * run in a RowScope.
     */
    val okText: @Composable RowScope.() -> Unit = {
        Text(
            text = "OK",
            color = DorbevanColors.Brand,
            fontWeight = FontWeight.Bold,
        )
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Anuluj",
            color = DorbevanColors.InkMuted,
        )
    }

    /**
     * The ColumnScope receiver means this can only be invoked inside a Column-like layout.
     */
    val aboutContent: @Composable ColumnScope.() -> Unit = {
        SectionTitle("O aplikacji")
        Hint("AutoResponder 0.4.0 · wszystkie dane zostają tylko w tym telefonie.")
    }
}
