/*
 * Checks the offer screens with native drawing turned on, so the QR image can be read back from
 * the window's pixels. One test checks that a valid offer's QR carries the signed-in user's id,
 * email and expiry, and that regenerating it changes the token. The others check the notices of an
 * expired and a future offer, neither with a generate button, and a service link opening as a view
 * intent.
 */
package it.lordetia.echovisual

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OffersTest : AppTest() {
    /** The text of the QR code drawn on screen, or null when none can be read. */
    private fun qrOnScreen(): String? {
        // Draws the whole window into a bitmap and decodes it with QRCodeReader; TRY_HARDER helps
        // find a code that fills only part of the screen. Any decode failure becomes null, so
        // callers can poll until a code appears.
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return runCatching {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
        }.getOrNull()
    }

    private fun openOffer(title: String) {
        rule.signIn("giulia@mail.example", "giulia123")
        rule.waitForText(title)
        rule.onNodeWithText(title).performClick()
    }

    @Test
    fun aValidOfferShowsTheUsersQrAndRegeneratingChangesItsToken() {
        openOffer("Sconto 20% sul corso di fotografia")
        rule.clickButton("Genera QR")
        // The image is drawn off the main thread, so the test polls for up to ten seconds instead
        // of reading at once.
        rule.waitUntil(10_000) { qrOnScreen() != null }
        val first = parseQrText(qrOnScreen()!!)
        assertEquals("2", first.userId)
        assertEquals("giulia@mail.example", first.email)
        assertEquals("2999-12-31", first.expiryDate)

        rule.clickButton("Rigenera QR")
        // Waits for a readable code whose token differs from the first one, which shows that
        // regenerating replaced the token and did not just redraw the old code.
        rule.waitUntil(10_000) { qrOnScreen()?.let { parseQrText(it).qrToken } !in listOf(null, first.qrToken) }
        assertEquals("2", parseQrText(qrOnScreen()!!).userId)
    }

    @Test
    fun expiredAndFutureOffersShowTheirPanelsWithoutTheButton() {
        openOffer("Ingresso omaggio al vernissage")
        rule.onNodeWithText("QR non disponibile\ncoupon scaduto").assertExists()
        // Only nodes with a click action are counted, so the same words may still appear as plain
        // text.
        rule.onAllNodes(hasText("Genera QR") and hasClickAction()).assertCountEquals(0)

        // The back arrow returns to the home list before the second offer is opened.
        rule.onNodeWithText("←").performClick()
        rule.waitForText("Ritratto in studio a metà prezzo")
        rule.onNodeWithText("Ritratto in studio a metà prezzo").performClick()
        rule.onNodeWithText("QR non ancora disponibile").assertExists()
        rule.onAllNodes(hasText("Genera QR") and hasClickAction()).assertCountEquals(0)
    }

    @Test
    fun servicesShowTheirPriceAndALinkOpensInAView() {
        rule.signIn("giulia@mail.example", "giulia123")
        rule.waitForText("Video per eventi")
        rule.onNodeWithText("Prezzo a evento", substring = true).assertExists()
        // Services come after the offers in the scrolling column, so the panel is scrolled into
        // view before the click.
        rule.onNodeWithText("Video per eventi").performScrollTo().performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://video.echovisual.example/prenota"), intent.data)
    }
}
