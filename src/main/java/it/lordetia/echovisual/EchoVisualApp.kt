/*
 * Keeps the signed-in user, the chosen tab name and the opened offer as the app's only navigation
 * state, and picks what to draw from them in a fixed order. With no user it shows the sign-in
 * form; an opened offer takes the whole surface; otherwise the chosen tab is drawn with the bottom
 * nav below it. Signing in resets the tab to Home and closes any offer. loadFromApi gives each
 * screen the same holder of data or error for its API reads.
 */
package it.lordetia.echovisual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The app's root: signed out it shows the sign-in form; signed in, the screen chosen in the bottom
 * nav, or the detail of the offer opened from the home screen.
 */
@Composable
fun EchoVisualApp() {
    var user by remember { mutableStateOf<AppUser?>(null) }
    var screen by remember { mutableStateOf("Home") }
    var openOffer by remember { mutableStateOf<Offer?>(null) }
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF0B0A12)) {
        val signedIn = user
        if (signedIn == null) {
            SignInScreen { user = it; screen = "Home"; openOffer = null }
            return@Surface
        }
        // Builds one click handler per tab. Each handler also closes the open offer, so leaving
        // the detail and switching tab happen in one step.
        val show = { target: String -> { openOffer = null; screen = target } }
        val offer = openOffer
        if (offer != null) {
            // The detail gets the same tab handlers, so its own navigation behaves like the bottom
            // nav.
            OfferDetail(signedIn, offer, show("Home"), show("Scanner"), show("Punti"), show("Utenti")) { user = null }
            return@Surface
        }
        Column(modifier = Modifier.fillMaxSize().padding(18.dp)) {
            Box(modifier = Modifier.weight(1f)) {
                // Tab names are matched as plain strings, and any name not listed, including the
                // starting Home, falls back to the home screen.
                when (screen) {
                    "Scanner" -> AdminScannerScreen(signedIn)
                    "Punti" -> PointsScreen(signedIn)
                    "Utenti" -> AdminPointsScreen()
                    else -> HomeScreen { openOffer = it }
                }
            }
            EchoBottomNav(
                selected = screen,
                isAdmin = signedIn.role.lowercase() == "admin",
                onHome = show("Home"),
                onScanner = show("Scanner"),
                onPoints = show("Punti"),
                onAdminPoints = show("Utenti"),
                onLogout = { user = null }
            )
        }
    }
}

/** The sign-in screen: its form's state holders live here and are handed to AuthColumnContent. */
@Composable
private fun SignInScreen(onAuthSuccess: (AppUser) -> Unit) {
    // These holders are passed down, so AuthColumnContent reads and writes state that this screen
    // remembers across recompositions.
    val scope = rememberCoroutineScope()
    val isRegisterMode = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            "EchoVisual",
            color = Color(0xFFFFC83D),
            fontSize = 34.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(horizontal = 20.dp)
        )
        // AuthColumnContent returns a composable that takes a column scope, and it is called at
        // once with this Column's scope.
        AuthColumnContent(
            fieldBg = Color(0xFF1B1A24),
            gold = Color(0xFFFFC83D),
            scope = scope,
            onAuthSuccess = onAuthSuccess,
            isRegisterMode = isRegisterMode,
            email = email,
            message = message,
            password = password,
            loading = loading,
        )(this)
    }
}

/** What a screen's API load gave: its data, or the error text to show in its place. */
class Loaded<T>(val data: T? = null, val error: String? = null)

/**
 * Runs [load] again whenever [key] changes. A failed call, or one whose reply says success false
 * (load checks it), leaves an Italian error instead of data.
 */
@Composable
fun <T> loadFromApi(key: Any?, load: suspend () -> T): State<Loaded<T>> =
    produceState(Loaded(), key) {
        /**
         * produceState starts from an empty Loaded, so while the call runs both data and error are
         * null and screens draw neither. Every thrown exception, including the one from a failed
         * check inside load, becomes the same fixed message.
         */
        value = try {
            Loaded(load())
        } catch (e: Exception) {
            Loaded(error = "Impossibile caricare i dati, riprova più tardi.")
        }
    }

@Composable
fun ScreenTitle(text: String) {
    Text(text, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
}

@Composable
fun ErrorText(text: String) {
    // Red bold text that a screen shows in place of data it could not load.
    Text(text, color = Color(0xFFFF6B6B), fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
