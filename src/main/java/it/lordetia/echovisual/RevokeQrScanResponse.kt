/*
 * Carries a revocation reply; scan stays null if the reply omits it.
 */
package it.lordetia.echovisual

data class RevokeQrScanResponse(
    val success: Boolean = false,
    val message: String = "",
    val scan: QrScanRecord? = null
)
