/*
 * Carries a save reply; scan stays null if the reply omits it.
 */
package it.lordetia.echovisual

data class SaveQrScanResponse(
    val success: Boolean = false,
    val message: String = "",
    val scan: QrScanRecord? = null
)
