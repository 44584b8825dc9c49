package it.lordetia.echovisual

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.IOException
import java.net.Socket
import java.net.URI
import org.junit.rules.ExternalResource

/** Runs stubs/server.py, with its seed state, on the port of API_BASE_URL for one test. */
class StubServer : ExternalResource() {
    private val port = URI(API_BASE_URL).port
    private lateinit var process: Process

    override fun before() {
        process = ProcessBuilder("python3", "stubs/server.py", "$port").inheritIO().start()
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

    override fun after() {
        process.destroy()
        process.waitFor()
    }
}

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.clickButton(label: String) = onNode(hasText(label) and hasClickAction()).performClick()

/** Fills the sign-in form and presses its main button. */
fun ComposeTestRule.submitForm(email: String, password: String, button: String = "Accedi") {
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    clickButton(button)
}

fun ComposeTestRule.signIn(email: String, password: String) {
    submitForm(email, password)
    waitForText("Esci")
}
