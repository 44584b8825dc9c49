package it.lordetia.echovisual

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.IOException
import java.net.Socket
import java.net.URI
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's tests: the backend stand-in runs first, then MainActivity in its host, on a screen tall
 * enough to show each screen whole.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
abstract class AppTest {
    /**
     * Order 0 makes the server the outer rule, so it is listening before MainActivity starts and
     * still running until the activity closes.
     */
    @get:Rule(order = 0)
    val server = StubServer()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
}

/** Runs stubs/server.py, with its seed state, on the port of API_BASE_URL for one test. */
class StubServer : ExternalResource() {
    /**
     * The port is taken from API_BASE_URL, so the app and the stub always agree on it.
     */
    private val port = URI(API_BASE_URL).port
    private lateinit var process: Process

    override fun before() {
        process = ProcessBuilder("python3", "stubs/server.py", "$port").inheritIO().start()
        // The loop polls up to 100 times every 50 ms, about 5 seconds, until the port accepts a
        // connection.
        repeat(100) {
            try {
                Socket("127.0.0.1", port).close()
                return
            } catch (e: IOException) {
                Thread.sleep(50)
            }
        }
        error("stubs/server.py did not start")
    }

    /**
     * waitFor blocks until the process has exited, so its port is free before the next test
     * starts.
     */
    public override fun after() {
        process.destroy()
        process.waitFor()
    }
}

/**
 * The text matches as a substring, with a 10-second limit.
 */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Requiring a click action skips labels that are plain text. More than one match fails.
 */
fun ComposeTestRule.clickButton(label: String) = onNode(hasText(label) and hasClickAction()).performClick()

/** Fills the sign-in form and presses its main button. */
fun ComposeTestRule.submitForm(email: String, password: String, button: String = "Accedi") {
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    clickButton(button)
}

fun ComposeTestRule.signIn(email: String, password: String) {
    submitForm(email, password)
    // "Esci" appears only once signed in, so this waits for sign-in to finish.
    waitForText("Esci")
}
