/*
 * Holds one QR scan entry as read from JSON: token, user, dates, raw text, status and revocation
 * state.
 */
package it.lordetia.echovisual

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and Gson keeps these
 * defaults for keys missing from the JSON.
 */
data class QrScanRecord(
    val scanNumber: Int = 0,
    @SerializedName("qrToken")
    val qrToken: String = "",
    val userId: String = "-",
    val email: String = "-",
    val usageDate: String = "-",
    val activationDate: String = "-",
    val expiryDate: String = "-",
    val rawText: String = "",
    val status: String = "active",
    val revoked: Boolean = false,
    val revokedAt: String = "",
    val scanCount: Int = 1
)
