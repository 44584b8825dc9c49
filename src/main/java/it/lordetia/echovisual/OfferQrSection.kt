/*
 * Builds an offer's coupon section in Compose and defines the text that its QR code carries.
 * OfferQrSection is a composable function object that takes all its state through the constructor.
 * When invoked, it stacks a description panel, a preview area showing one of four states, an
 * optional generate button and a validity panel. The button calls generateOrRegenerateQr, which
 * writes a name=value text into the shared qrPayload state. The bitmap shown comes in separately
 * as qrBitmap, so the image is built outside this section. parseQrText reads that same text back
 * using the shared QR_FIELDS list, so field names and order must change in both places together.
 */
package it.lordetia.echovisual

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class OfferQrSection(
    private val isExpired: Boolean,
    private val isFutureCoupon: Boolean,
    private val qrGenerated: Boolean,
    private val offer: Offer,
    private val canGenerateQr: Boolean,
    private val qrPayload: MutableState<String>,
    private val context: Context,
    private val user: AppUser,
    private val qrBitmap: Bitmap?,
    private val showExpireDialog: MutableState<Boolean>
) : @Composable () -> Unit {

    /**
     * Lays out fixed headings and panels around a preview area. That area is chosen by an if/else
     * chain, so isExpired wins over isFutureCoupon, which wins over qrGenerated. An expired coupon
     * therefore never shows its QR, even when qrGenerated is true.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier =
                Modifier.padding(18.dp)
        ) {
            Text(
                "Descrizione",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black
            )

            Spacer(Modifier.height(10.dp))

            EchoPanel(
                modifier = Modifier.fillMaxWidth()
            ) {
                OfferCouponPreview(offer)
            }

            Spacer(Modifier.height(18.dp))

            Text(
                "Anteprima",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black
            )

            Spacer(Modifier.height(18.dp))

            // Preview area: expired, not yet valid, QR not generated, or the generated QR
            if (isExpired) {
                // Each of the three placeholder boxes uses a 230.dp height and an 18.dp rounded
                // clip and border, while the QR branch uses 245.dp, so the area grows by 15.dp
                // once a QR is shown. The clip comes before background, so the tinted fill is cut
                // to the rounded corners.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(230.dp)
                            .clip(
                                RoundedCornerShape(18.dp)
                            )
                            .border(
                                BorderStroke(
                                    1.dp,
                                    Color(0xFFFF4757)
                                ),
                                RoundedCornerShape(18.dp)
                            )
                            .background(
                                Color(
                                    0x662A1118
                                )
                            ),
                    contentAlignment =
                        Alignment.Center
                ) {
                    // The "\n" splits the message onto two centred lines.
                    Text(
                        text =
                            "QR non disponibile\n" +
                                    "coupon scaduto",
                        color =
                            Color(
                                0xFFFF4757
                            ),
                        fontSize = 18.sp,
                        fontWeight =
                            FontWeight.Black,
                        textAlign =
                            TextAlign.Center
                    )
                }
            } else if (isFutureCoupon) {
                // This branch is reached only when the coupon is not expired but isFutureCoupon is
                // set.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(230.dp)
                            .clip(
                                RoundedCornerShape(18.dp)
                            )
                            .border(
                                BorderStroke(
                                    1.dp,
                                    Color(0xFFFF9F43)
                                ),
                                RoundedCornerShape(18.dp)
                            )
                            .background(
                                Color(
                                    0x66331F09
                                )
                            ),
                    contentAlignment =
                        Alignment.Center
                ) {
                    Column(
                        horizontalAlignment =
                            Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "⏳",
                            color =
                                Color(
                                    0xFFFF9F43
                                ),
                            fontSize = 42.sp,
                            fontWeight =
                                FontWeight.Black
                        )

                        Spacer(
                            Modifier.height(14.dp)
                        )

                        Text(
                            text =
                                "QR non ancora disponibile",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight =
                                FontWeight.Black,
                            textAlign =
                                TextAlign.Center
                        )

                        Spacer(
                            Modifier.height(8.dp)
                        )

                        // validFrom is shown as stored, not parsed, so a null date reads "Il
                        // pulsante apparirà dal - alle 00:00".
                        Text(
                            text =
                                "Il pulsante apparirà dal " +
                                        (
                                                offer.validFrom
                                                    ?: "-"
                                                ) + " alle 00:00",
                            color =
                                Color(
                                    0xFFC6CED8
                                ),
                            fontSize = 13.sp,
                            textAlign =
                                TextAlign.Center,
                            lineHeight =
                                20.sp
                        )
                    }
                }
            } else if (!qrGenerated) {
                // This branch is reached when the coupon is neither expired nor future but no QR
                // has been generated yet.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(230.dp)
                            .clip(
                                RoundedCornerShape(18.dp)
                            )
                            .border(
                                BorderStroke(
                                    1.dp,
                                    Color(
                                        0xFFA855F7
                                    )
                                ),
                                RoundedCornerShape(18.dp)
                            )
                            .background(
                                Color(
                                    0x660B1624
                                )
                            ),
                    contentAlignment =
                        Alignment.Center
                ) {
                    Column(
                        horizontalAlignment =
                            Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "▦",
                            color =
                                Color(
                                    0xFFA855F7
                                ),
                            fontSize = 42.sp,
                            fontWeight =
                                FontWeight.Black
                        )

                        Spacer(
                            Modifier.height(14.dp)
                        )

                        Text(
                            text =
                                "Genera il tuo QR Code",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight =
                                FontWeight.Black
                        )

                        Spacer(
                            Modifier.height(8.dp)
                        )

                        Text(
                            text =
                                "Premi il pulsante qui sotto\n" +
                                        "per generare il codice",
                            color =
                                Color(
                                    0xFFC6CED8
                                ),
                            fontSize = 13.sp,
                            textAlign =
                                TextAlign.Center,
                            lineHeight =
                                20.sp
                        )
                    }
                }
            } else {
                // This branch is reached only when qrGenerated is true and the coupon is neither
                // expired nor future.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(245.dp),
                    contentAlignment =
                        Alignment.Center
                ) {
                    // padding comes after background, so the white fill covers the whole 220.dp
                    // square. The image gets 220 − 2 × 18 = 184.dp on each side, leaving a white
                    // margin around the code.
                    Box(
                        modifier =
                            Modifier
                                .size(220.dp)
                                .clip(
                                    RoundedCornerShape(20.dp)
                                )
                                .background(
                                    Color.White
                                )
                                .padding(18.dp),
                        contentAlignment =
                            Alignment.Center
                    ) {
                        // The section has a generated state but may not have a bitmap yet. The
                        // spinner stays until the caller builds a new instance with a non-null
                        // qrBitmap.
                        if (qrBitmap != null) {
                            Image(
                                bitmap =
                                    qrBitmap.asImageBitmap(),
                                contentDescription =
                                    "QR coupon",
                                modifier =
                                    Modifier.fillMaxSize()
                            )
                        } else {
                            CircularProgressIndicator(
                                color =
                                    Color(
                                        0xFFA855F7
                                    )
                            )
                        }
                    }
                }

                // validTo is printed as stored, with "-" when null; no time difference is computed
                // here.
                Text(
                    text =
                        "◷ Scade tra: " +
                                (
                                        offer.validTo
                                            ?: "-"
                                        ),
                    modifier =
                        Modifier.fillMaxWidth(),
                    color =
                        Color(
                            0xFFA855F7
                        ),
                    fontSize = 13.sp,
                    fontWeight =
                        FontWeight.Bold,
                    textAlign =
                        TextAlign.Center
                )
            }

            // The button exists only while canGenerateQr is true. Its click therefore always
            // passes true, so generateOrRegenerateQr's dialog branch is not reached from this
            // button.
            if (canGenerateQr) {
                Spacer(Modifier.height(18.dp))

                // A click only replaces qrPayload. The preview changes when the owner recomposes
                // with new qrGenerated and qrBitmap values.
                Button(
                    onClick = {
                        generateOrRegenerateQr(
                            canGenerateQr = canGenerateQr,
                            offer = offer,
                            context = context,
                            user = user,
                            showExpireDialog = showExpireDialog,
                            qrPayload = qrPayload,
                            qrGenerated = qrGenerated
                        )
                    },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(58.dp),
                    shape =
                        RoundedCornerShape(16.dp),
                    colors =
                        ButtonDefaults
                            .buttonColors(
                                containerColor =
                                    Color(
                                        0xFF7C2DFF
                                    ),
                                contentColor =
                                    Color.White
                            )
                ) {
                    // The label switches between generate and regenerate according to the
                    // qrGenerated snapshot.
                    OfferQrButtonLabel(qrGenerated)
                }
            }

            Spacer(Modifier.height(18.dp))

            // The validity panel is shown in every preview state, expired and future included.
            EchoPanel(
                modifier = Modifier.fillMaxWidth()
            ) {
                OfferValidityNote(offer)
            }
        }
    }
}

/** The coupon's title, its description and its promo code, the last two only when present. */
@Composable
fun OfferCouponPreview(offer: Offer) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(offer.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
        // isNullOrBlank hides the description when it is null, empty or only whitespace, along
        // with its spacer, so no gap is left. The same rule applies to the promo code below.
        if (!offer.description.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(offer.description, color = Color(0xFFC6CED8), fontSize = 14.sp, lineHeight = 20.sp)
        }
        if (!offer.promoCode.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            // The promo code is interpolated as is; the "Codice promo: " prefix is fixed.
            Text("Codice promo: ${offer.promoCode}", color = Color(0xFFA855F7), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** The validity dates as the server gives them, "-" for an absent one. */
@Composable
fun OfferValidityNote(offer: Offer) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Validità", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(6.dp))
        // Each absent date is replaced on its own, so with both null the note reads "Dal - al -".
        Text(
            "Dal ${offer.validFrom ?: "-"} al ${offer.validTo ?: "-"}",
            color = Color(0xFFC6CED8),
            fontSize = 13.sp
        )
    }
}

@Composable
fun OfferQrButtonLabel(qrGenerated: Boolean) {
    // Produces the same two labels that OfferQrSection's button shows for a false or true
    // qrGenerated.
    Text(if (qrGenerated) "Rigenera QR" else "Genera QR", fontSize = 16.sp, fontWeight = FontWeight.Black)
}

/**
 * The coupon QR text: one "name=value" line a field, in this order. generateOrRegenerateQr writes
 * it and the admin scanner reads it back with parseQrText.
 */
private val QR_FIELDS = listOf("token", "userId", "email", "usageDate", "activationDate", "expiryDate")

/**
 * Writes into [qrPayload] a new QR text for [user] and [offer], with a new token each time; where
 * the coupon can't be used it only raises [showExpireDialog].
 */
fun generateOrRegenerateQr(
    canGenerateQr: Boolean,
    offer: Offer,
    context: Context,
    user: AppUser,
    showExpireDialog: MutableState<Boolean>,
    qrPayload: MutableState<String>,
    qrGenerated: Boolean
) {
    // When the coupon can't be used, the payload is left untouched, so any earlier QR text stays
    // in qrPayload; only the dialog flag changes.
    if (!canGenerateQr) {
        showExpireDialog.value = true
        return
    }
    // Takes the current time at minute precision in the default time zone, with HH giving a
    // 24-hour clock. The pattern is numeric, so Locale.ITALY does not change its digits.
    val usageDate = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ITALY).format(Date())
    // The order here must match QR_FIELDS. zip pairs by position and stops at the shorter list, so
    // a missing value silently drops the trailing field and an extra one is ignored. Six names and
    // six values give six lines. The fresh random UUID makes each call's text differ, even within
    // the same minute.
    val values = listOf(
        UUID.randomUUID().toString(),
        user.id.toString(),
        user.email,
        usageDate,
        offer.validFrom ?: "-",
        offer.validTo ?: "-"
    )
    // joinToString puts "\n" only between pairs, so the text has no trailing newline. A value may
    // contain "=" because parseQrText splits only at the first one.
    qrPayload.value = QR_FIELDS.zip(values).joinToString("\n") { (name, value) -> "$name=$value" }
}

/**
 * Reads a scanned text written by generateOrRegenerateQr; a text without a token is not one, and
 * keeps only rawText beside the record's defaults.
 */
fun parseQrText(text: String): QrScanRecord {
    // lines() splits on any line terminator, and limit = 2 keeps everything after the first "=",
    // so "email=a=b" yields "a=b". Lines without "=" are dropped, and associate keeps the last
    // value when a name repeats. For example, "token=abc\nfoo" gives just the entry token to abc.
    val fields = text.lines()
        .map { it.split("=", limit = 2) }
        .filter { it.size == 2 }
        .associate { it[0] to it[1] }
    // Only an absent token name leads here. "token=" still counts as present and gives an empty
    // qrToken.
    val token = fields[QR_FIELDS[0]] ?: return QrScanRecord(rawText = text)
    // Every other missing field becomes "-", the same mark generateOrRegenerateQr writes for a
    // null date, so both read the same after a scan. rawText always keeps the full scanned text.
    return QrScanRecord(
        qrToken = token,
        userId = fields[QR_FIELDS[1]] ?: "-",
        email = fields[QR_FIELDS[2]] ?: "-",
        usageDate = fields[QR_FIELDS[3]] ?: "-",
        activationDate = fields[QR_FIELDS[4]] ?: "-",
        expiryDate = fields[QR_FIELDS[5]] ?: "-",
        rawText = text
    )
}
