/*
 * Checks the points screens. A customer sees no admin tabs and finds balance, history and rewards;
 * the admin's Utenti tab lists every user's balance; and a load that fails shows the fixed Italian
 * message of loadFromApi.
 */
package it.lordetia.echovisual

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class PointsTest : AppTest() {
    @Test
    fun aUserSeesBalanceHistoryAndRewardsAndNoAdminEntry() {
        rule.signIn("giulia@mail.example", "giulia123")
        rule.onNodeWithText("Utenti").assertDoesNotExist()
        rule.onNodeWithText("Scanner").assertDoesNotExist()
        rule.onNodeWithText("Punti").performClick()
        rule.waitForText("100 punti")
        rule.onNodeWithText("Coupon usato", substring = true).assertExists()
        // History entries appear with their sign, as PointsScreen prints them: +120 for a gain and
        // -20 for a loss.
        rule.onNodeWithText("-20").assertExists()
        rule.onNodeWithText("+120").assertExists()
        rule.onNodeWithText("Stampa 30x40", substring = true).assertExists()
        rule.onNodeWithText("500 punti").assertExists()
    }

    @Test
    fun theAdminSeesEveryUsersBalance() {
        rule.signIn("admin@echovisual.example", "admin123")
        rule.onNodeWithText("Utenti").performClick()
        rule.waitForText("giulia@mail.example")
        rule.onNodeWithText("luca@mail.example").assertExists()
        rule.onNodeWithText("100 punti").assertExists()
    }

    @Test
    fun aFailedLoadShowsAnItalianMessage() {
        rule.signIn("giulia@mail.example", "giulia123")
        // Called before the tab is opened, because the test expects the load started by that click
        // to fail.
        server.after()
        rule.onNodeWithText("Punti").performClick()
        rule.waitForText("Impossibile caricare i dati, riprova più tardi.")
    }
}
