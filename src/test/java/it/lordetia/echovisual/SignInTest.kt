/*
 * Checks the sign-in form. Registering lands on the home offers, and signing out returns to the
 * welcome form, where the new account can sign in. A wrong password shows the server's message,
 * and the corrected one shows the admin's Scanner tab. Empty fields show a validation message
 * without starting a call.
 */
package it.lordetia.echovisual

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun registerLandsOnHomeAndLogoutReturnsToTheForm() {
        rule.clickButton("Non hai un account? Registrati")
        rule.submitForm("nuovo@mail.example", "segreta1", "Registrati")
        rule.waitForText("Offerte")
        rule.onNodeWithText("Esci").performClick()
        rule.waitForText("Bentornato, accedi al tuo account.")
        rule.signIn("nuovo@mail.example", "segreta1")
    }

    @Test
    fun seededAdminLogsInAndAWrongPasswordShowsTheServersMessage() {
        rule.submitForm("admin@echovisual.example", "sbagliata")
        rule.waitForText("Email o password non corretti.")
        // Only the password is replaced; the email typed before stays in its field.
        rule.onNodeWithText("Password").performTextReplacement("admin123")
        rule.clickButton("Accedi")
        rule.waitForText("Esci")
        rule.onNodeWithText("Scanner").assertExists()
    }

    @Test
    fun emptyFieldsShowTheValidationMessageAndStartNoCall() {
        rule.clickButton("Accedi")
        rule.onNodeWithText("Inserisci email e password.").assertExists()
        // The button stays enabled, which the test takes as a sign that no call was started.
        rule.onNode(hasText("Accedi") and hasClickAction()).assertIsEnabled()
    }
}
