/*
 * Shows the signed-in user's points and, for admins, every user's balance. Both screens read
 * through loadFromApi and draw stacked panels in one scrolling column. The user screen makes three
 * calls in sequence and shows nothing unless all three replies report success.
 */
package it.lordetia.echovisual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The signed-in user's balance, history of point changes and the rewards on offer. */
@Composable
fun PointsScreen(user: AppUser) {
    // Keyed on the user id, so the data is loaded again for a different user.
    val loaded by loadFromApi(user.id) {
        val api = retrofit().create(PointsApi::class.java)
        val points = api.getUserPoints(user.id)
        val history = api.getPointsHistory(user.id)
        val rewards = api.getPointsRewards()
        check(points.success && history.success && rewards.success)
        Triple(points.pointsBalance, history.history, rewards.rewards)
    }
    PointsColumn {
        ScreenTitle("I miei punti")
        loaded.error?.let { ErrorText(it) }
        // While loading or after an error there is no data, so the screen returns early with only
        // the title and any error drawn.
        val (balance, history, rewards) = loaded.data ?: return@PointsColumn
        PointsRow("Saldo", "$balance punti", big = true)
        ScreenTitle("Storico")
        if (history.isEmpty()) Text("Nessun movimento.", color = Color(0xFFC6CED8))
        history.forEach {
            // Positive changes get a plus sign, while zero and negatives print as they are: 120
            // gives +120, -20 stays -20 and 0 stays 0.
            val delta = if (it.pointsDelta > 0) "+${it.pointsDelta}" else "${it.pointsDelta}"
            PointsRow("${it.reason}\n${it.createdAt}", delta)
        }
        ScreenTitle("Premi")
        rewards.forEach { PointsRow("${it.title}\n${it.description}", "${it.pointsRequired} punti") }
    }
}

/** For admins: every user with their email and balance. */
@Composable
fun AdminPointsScreen() {
    val loaded by loadFromApi(Unit) {
        // The check throws when success is false, so the error text replaces the list.
        retrofit().create(PointsApi::class.java).getAllUsersPoints().also { check(it.success) }.users
    }
    PointsColumn {
        ScreenTitle("Punti utenti")
        loaded.error?.let { ErrorText(it) }
        loaded.data?.forEach { PointsRow(it.email, "${it.pointsBalance} punti") }
    }
}

@Composable
private fun PointsColumn(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        content()
    }
}

/** One panel: a label on the left and a figure on the right. */
@Composable
private fun PointsRow(label: String, value: String, big: Boolean = false) {
    EchoPanel(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(label, color = Color(0xFFC6CED8), fontSize = 14.sp)
            Text(
                value,
                color = Color(0xFFA855F7),
                fontSize = if (big) 30.sp else 17.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
