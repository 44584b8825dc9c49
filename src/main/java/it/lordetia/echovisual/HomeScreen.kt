/*
 * Shows the offers and services from the server on the home screen, and prepares an offer's
 * detail. The detail needs the offer's validity checked against today's date, the QR text kept for
 * that offer, and the QR image drawn on a background dispatcher. Both lists come from a single
 * load, so if either call fails, or either reply says success false, only the error is shown and
 * neither list appears. OfferDetail owns the QR text and dialog state, passes them to
 * OfferDetailScreen and calls the composable it returns at once.
 */
package it.lordetia.echovisual

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The offers and the services; tapping an offer opens it, a service with a link opens the link. */
@Composable
fun HomeScreen(onOfferClick: (Offer) -> Unit) {
    val context = LocalContext.current
    // Keyed on Unit, so the two calls run once, one after the other; the pair holds offers first
    // and services second.
    val loaded by loadFromApi(Unit) {
        val offers = retrofit().create(OffersApi::class.java).getOffers()
        val services = retrofit().create(ServicesApi::class.java).getServices()
        // check throws IllegalStateException, and loadFromApi turns it into its error text.
        check(offers.success && services.success)
        offers.offers to services.services
    }
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ScreenTitle("Offerte")
        loaded.error?.let { ErrorText(it) }
        loaded.data?.first?.forEach { offer ->
            EchoPanel(modifier = Modifier.fillMaxWidth().clickable { onOfferClick(offer) }) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(offer.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text(
                        "Valida dal ${offer.validFrom ?: "-"} al ${offer.validTo ?: "-"}",
                        color = Color(0xFFC6CED8),
                        fontSize = 13.sp
                    )
                }
            }
        }
        ScreenTitle("Servizi")
        loaded.data?.second?.forEach { service ->
            val link = service.externalUrl
            EchoPanel(
                modifier = Modifier.fillMaxWidth().clickable(enabled = !link.isNullOrBlank()) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                }
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    service.badge?.let { Text(it, color = Color(0xFFFFC83D), fontSize = 12.sp, fontWeight = FontWeight.Black) }
                    Text(service.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text(service.description, color = Color(0xFFC6CED8), fontSize = 13.sp)
                    Text(
                        "${service.priceLabel ?: ""}: € ${"%.2f".format(service.price)} · ${service.durationMinutes} min",
                        color = Color(0xFFA855F7),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Feeds OfferDetailScreen for [offer]: what its validity allows today, the QR text kept
 * for this offer and its image, drawn off the main thread.
 */
@Composable
fun OfferDetail(
    user: AppUser,
    offer: Offer,
    onBack: () -> Unit,
    onScanner: () -> Unit,
    onPoints: () -> Unit,
    onAdminPoints: () -> Unit,
    onLogout: () -> Unit
) {
    val today = LocalDate.now()
    // Expired when the server flags it or when its end day is before today, so an offer ending
    // today is still usable. A missing or unparsable date never makes an offer expired or future.
    val isExpired = offer.expired || dayOf(offer.validTo)?.isBefore(today) == true
    val isFutureCoupon = dayOf(offer.validFrom)?.isAfter(today) == true
    // Keyed on offer.id, so opening another offer starts with no QR text; OfferDetailScreen
    // receives the holder and fills it.
    val qrPayload = remember(offer.id) { mutableStateOf("") }
    val showExpireDialog = remember { mutableStateOf(false) }
    // Reruns whenever the QR text changes. The old image is cleared first, so a stale code is
    // never shown while the new one is drawn, and blank text leaves no image.
    val qrBitmap by produceState<Bitmap?>(null, qrPayload.value) {
        val text = qrPayload.value
        value = null
        if (text.isNotBlank()) value = withContext(Dispatchers.Default) { qrBitmapOf(text) }
    }
    // Takes the first non-blank image field in this order, or an empty string when all four are
    // missing.
    val detailImage = listOf(offer.imageSquareUrl, offer.imageUrl, offer.imageRectUrl, offer.image)
        .firstOrNull { !it.isNullOrBlank() } ?: ""
    OfferDetailScreen(
        user = user,
        onBack = onBack,
        onScannerClick = onScanner,
        onPointsClick = onPoints,
        onAdminPointsClick = onAdminPoints,
        onLogout = onLogout,
        detailImage = detailImage,
        offer = offer,
        isFutureCoupon = isFutureCoupon,
        isExpired = isExpired,
        qrGenerated = qrPayload.value.isNotBlank(),
        canGenerateQr = !isExpired && !isFutureCoupon,
        qrPayload = qrPayload,
        context = LocalContext.current,
        qrBitmap = qrBitmap,
        showExpireDialog = showExpireDialog
    )()
    if (showExpireDialog.value) {
        AlertDialog(
            onDismissRequest = { showExpireDialog.value = false },
            confirmButton = { TextButton(onClick = { showExpireDialog.value = false }) { Text("OK") } },
            title = { Text("Coupon non utilizzabile") },
            text = { Text("Questo coupon è scaduto o non ancora valido e non può essere usato.") }
        )
    }
}

/** The day of a "yyyy-MM-dd..." date from the server, or null when there is none. */
private fun dayOf(date: String?): LocalDate? =
    date?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

/** [text] as a black-on-white QR code image. */
fun qrBitmapOf(text: String, size: Int = 512): Bitmap {
    // The matrix is size by size, and each cell is set where the code has a dark module.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // Pixels are filled row by row: index i reads column i % size of row i / size, so with size
    // 512 index 513 is column 1 of row 1.
    val pixels = IntArray(size * size) {
        if (matrix[it % size, it / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
