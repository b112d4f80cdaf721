/*
 * Navigation tabs, each pairing a Polish label with a Material outlined icon; declaration order
 * fixes the ordinal order.
 */
package pl.dorbevan.asystent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    START("Start", Icons.Outlined.Home),
    CARDS("Karty", Icons.Outlined.Person),
    VACATION("Urlop", Icons.Outlined.Phone),
    SURVEY("Ankieta", Icons.Outlined.Email)
}
