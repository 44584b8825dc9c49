/*
 * Drives the admin scanner screen end to end. Each test signs in as the admin, opens the Scanner
 * tab and hands text back as if the camera had read it. It then checks the saved scan, the
 * messages of the points dialog and the revoke and reactivate buttons. The customer's QR is built
 * once per test instance with generateOrRegenerateQr, so the scanned text has the same form as the
 * one the offer screen makes.
 */
package it.lordetia.echovisual

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.client.android.Intents
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AdminScannerTest : AppTest() {
    /** A coupon QR of luca (id 3, no points yet), written the way the offer screen writes it. */
    private val lucasQr = mutableStateOf("").also {
        // The offer's window covers any test date, so the QR can be generated; the text lands in
        // the holder and its value is kept.
        generateOrRegenerateQr(
            true, Offer(validFrom = "2000-01-01", validTo = "2999-12-31"), RuntimeEnvironment.getApplication(),
            AppUser(3, "luca@mail.example"), mutableStateOf(false), it, false
        )
    }.value

    private fun openScanner() {
        rule.signIn("admin@echovisual.example", "admin123")
        rule.onNodeWithText("Scanner").performClick()
    }

    /** Presses the scan button and hands [text] back as the camera's result; waits for the dialog. */
    private fun scan(text: String) {
        rule.clickButton("Scansiona QR")
        val shadow = shadowOf(rule.activity)
        // The scan button starts an activity for a result. The test answers that request with
        // RESULT_OK and the text under the zxing result extra, and ScanContract reads this back as
        // the contents.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        rule.waitForText("Scegli quanti punti")
    }

    @Test
    fun aScanIsSavedListedAndPointsAreAddedThenTaken() {
        openScanner()
        scan(lucasQr)
        // The first save of this QR is scan number 1. onFirst is needed because the same text
        // appears in the saved panel and in the list.
        rule.onAllNodesWithText("Scansione n. 1 · luca@mail.example").onFirst().assertExists()
        rule.clickButton("+50")
        rule.waitForText("Nuovo saldo: 50")
        scan(lucasQr)
        // After the same QR is scanned again, the record reads as active with a count of 2.
        rule.onAllNodesWithText("stato active · scansioni 2", substring = true).onFirst().assertExists()
        rule.clickButton("-10")
        rule.waitForText("Nuovo saldo: 40")
    }

    @Test
    fun qrsWithoutANumericUserIdCannotGetPoints() {
        openScanner()
        // Swapping the numeric id for letters leaves the customer id null, so adding points
        // answers with the invalid-id message.
        scan(lucasQr.replace("userId=3", "userId=luca"))
        rule.clickButton("+10")
        rule.onAllNodesWithText("Errore: ID utente non valido nel QR.").onFirst().assertExists()
        rule.clickButton("Chiudi")
        // A plain code with no fields is saved under its own text; its record shows dashes for
        // user and use date, and the server finds no user for a deduction.
        scan("BUONO-1234")
        rule.onAllNodesWithText("Utente - · uso -", substring = true).onFirst().assertExists()
        rule.clickButton("-10")
        rule.waitForText("Utente del QR non trovato.")
    }

    @Test
    fun deductsAreRefusedBeyondTheBalanceAndWhileRevoked() {
        // Taking points below zero is refused. A revoked QR refuses deductions until Rigenera
        // reactivates it, after which 50 drops to 40.
        openScanner()
        scan(lucasQr)
        rule.clickButton("-10")
        rule.waitForText("Saldo insufficiente: l'utente ha 0 punti.")
        rule.clickButton("+50")
        rule.waitForText("Nuovo saldo: 50")
        rule.clickButton("Revoca")
        rule.waitForText("QR revocato.")
        scan(lucasQr)
        rule.clickButton("-10")
        rule.waitForText("QR revocato: non è possibile togliere punti.")
        rule.clickButton("Chiudi")
        rule.clickButton("Rigenera")
        rule.waitForText("QR riattivato.")
        scan(lucasQr)
        rule.clickButton("-10")
        rule.waitForText("Nuovo saldo: 40")
    }
}
