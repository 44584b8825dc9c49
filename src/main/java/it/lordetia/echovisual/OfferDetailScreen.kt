/*
 * Draws the QR page for one offer: a header row, a scrolling middle with the offer's image, title
 * and hint, and a fixed bottom navigation bar. Generating and showing the QR itself is left to
 * OfferQrSection, which sits inside an EchoPanel. The caller decides every flag, the bitmap and
 * each callback; this screen only reads them and passes them on. The two MutableState values are
 * handed to OfferQrSection unchanged, so anything it writes into them lands in state the caller
 * owns. The helpers at the end are shared pieces: a purple icon tile, a bordered dark panel, and
 * the bottom bar, which shows admin-only entries by role.
 */
package it.lordetia.echovisual

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import android.graphics.Bitmap
import coil.compose.AsyncImage

/**
 * Every value is a plain constructor field, so new flags or a new bitmap reach the screen only
 * when the caller builds a new instance and calls it again. qrPayload and showExpireDialog are not
 * read here; they are only passed down.
 */
class OfferDetailScreen(
    private val user: AppUser,
    private val onBack: () -> Unit,
    private val onScannerClick: () -> Unit,
    private val onPointsClick: () -> Unit,
    private val onAdminPointsClick: () -> Unit,
    private val onLogout: () -> Unit,
    private val detailImage: String,
    private val offer: Offer,
    private val isFutureCoupon: Boolean,
    private val isExpired: Boolean,
    private val qrGenerated: Boolean,
    private val canGenerateQr: Boolean,
    private val qrPayload: MutableState<String>,
    private val context: Context,
    private val qrBitmap: Bitmap?,
    private val showExpireDialog: MutableState<Boolean>
) {
    /**
     * Being an operator function, invoke lets a caller draw the screen with
     * OfferDetailScreen(...)().
     */
    @Composable
    operator fun invoke() {
          Column(
                modifier = Modifier.fillMaxSize().padding(18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title has weight(1f), so it takes all the width the back arrow and the info
                // glyph leave and centres its text in that space. Only the arrow responds to taps;
                // the info glyph has no click handler.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        "←",
                        color = Color.White,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable {
                            onBack()
                        }
                    )

                    Text(
                        text = "Genera QR",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f)
                    )

                    Text(
                        "ⓘ",
                        color = Color(0xFFA855F7),
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black
                    )
                }

                // weight(1f) gives this column all the height between the header and the bottom
                // bar. Only this middle part scrolls, so the header and the bottom bar stay in
                // place however long the content is.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Spacer(Modifier.height(26.dp))

                    // A detailImage that is empty or only whitespace falls back to the icon tile.
                    // Both cases are 126dp and centred, so the text below sits in the same place
                    // either way.
                    if (detailImage.isNotBlank()) {
                        AsyncImage(
                            model = detailImage,
                            contentDescription = offer.title,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(126.dp)
                                .clip(RoundedCornerShape(28.dp))
                                .align(Alignment.CenterHorizontally)
                        )
                    } else {
                        PurpleIconBox(
                            symbol = "▦",
                            modifier = Modifier
                                .size(126.dp)
                                .align(Alignment.CenterHorizontally)
                        )
                    }

                    Spacer(Modifier.height(18.dp))

                    Text(
                        text = "Genera QR",
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )

                    // For a coupon that is not yet valid, the hint shows its start date, or "-"
                    // when offer.validFrom is null. Otherwise it shows the standard two-line
                    // prompt.
                    Text(
                        text = if (isFutureCoupon) "Questo coupon sarà disponibile dal ${offer.validFrom ?: "-"}" else "Seleziona il tipo di QR che vuoi generare\ne ottieni il tuo codice",
                        color = Color(0xFFE1E6ED),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp,
                        modifier = Modifier.fillMaxWidth()
                    )

                    Spacer(Modifier.height(28.dp))

                    EchoPanel(modifier = Modifier.fillMaxWidth()) {
                        // The section is built and drawn at once by the trailing (). It gets the
                        // same user, context and state objects this screen was given.
                        OfferQrSection(
                            isExpired = isExpired,
                            isFutureCoupon = isFutureCoupon,
                            qrGenerated = qrGenerated,
                            offer = offer,
                            canGenerateQr = canGenerateQr,
                            qrPayload = qrPayload,
                            context = context,
                            user = user,
                            qrBitmap = qrBitmap,
                            showExpireDialog = showExpireDialog
                        )()
                    }

                    Spacer(Modifier.height(12.dp))
                }

                // The role check lowercases first, so "Admin" and "ADMIN" both count as admin.
                // Home is wired to onBack, so it does the same as the header arrow.
                EchoBottomNav(
                    selected = "QR",
                    isAdmin = user.role.lowercase() == "admin",
                    onHome = onBack,
                    onScanner = onScannerClick,
                    onPoints = onPointsClick,
                    onAdminPoints = onAdminPointsClick,
                    onLogout = onLogout
                )
            }
    }
}

/** A purple rounded square with a symbol in its centre; the caller gives its size. */
@Composable
fun PurpleIconBox(symbol: String, modifier: Modifier = Modifier) {
    // Clipping comes before background, so the purple fill follows the 28dp rounded corners
    // instead of filling a square.
    Box(
        modifier = modifier.clip(RoundedCornerShape(28.dp)).background(Color(0xFF7C2DFF)),
        contentAlignment = Alignment.Center
    ) {
        Text(symbol, color = Color.White, fontSize = 48.sp, fontWeight = FontWeight.Black)
    }
}

/** The dark rounded panel used throughout the app; its content sets its own padding. */
@Composable
fun EchoPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The panel is clipped to the 20dp shape before the background is drawn, so the fill gets
    // rounded corners. The 1dp border uses the same shape, so its outline matches the fill's edge.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .border(BorderStroke(1.dp, Color(0xFF2E2A3D)), RoundedCornerShape(20.dp))
            .background(Color(0xFF15141D)),
        content = content
    )
}

/**
 * The bottom navigation of the signed-in screens. Scanner and Utenti (every user's points) are for
 * admins only; the entry named by [selected] is highlighted.
 */
@Composable
fun EchoBottomNav(
    selected: String,
    isAdmin: Boolean,
    onHome: () -> Unit,
    onScanner: () -> Unit,
    onPoints: () -> Unit,
    onAdminPoints: () -> Unit,
    onLogout: () -> Unit
) {
    // takeIf returns null for admin entries when isAdmin is false, and listOfNotNull drops those
    // nulls. A non-admin therefore sees three entries: Home, Punti, Esci. An admin sees five in
    // this order: Home, Scanner, Punti, Utenti, Esci.
    val entries = listOfNotNull(
        "Home" to onHome,
        ("Scanner" to onScanner).takeIf { isAdmin },
        "Punti" to onPoints,
        ("Utenti" to onAdminPoints).takeIf { isAdmin },
        "Esci" to onLogout
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF15141D))
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        // Each pair is split into its label and its handler. An entry is highlighted only when its
        // label equals selected exactly, letter case included; the highlighted entry gets purple
        // Black-weight text, the others white Medium.
        entries.forEach { (label, onClick) ->
            Text(
                label,
                color = if (label == selected) Color(0xFFA855F7) else Color.White,
                fontSize = 14.sp,
                fontWeight = if (label == selected) FontWeight.Black else FontWeight.Medium,
                modifier = Modifier.clickable(onClick = onClick)
            )
        }
    }
}
