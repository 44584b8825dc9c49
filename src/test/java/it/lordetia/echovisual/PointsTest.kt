package it.lordetia.echovisual

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PointsTest {
    @get:Rule(order = 0)
    val server = StubServer()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aUserSeesBalanceHistoryAndRewardsAndNoAdminEntry() {
        rule.signIn("giulia@mail.example", "giulia123")
        rule.onNodeWithText("Utenti").assertDoesNotExist()
        rule.onNodeWithText("Scanner").assertDoesNotExist()
        rule.onNodeWithText("Punti").performClick()
        rule.waitForText("100 punti")
        rule.onNodeWithText("Coupon usato", substring = true).assertExists()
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
}
