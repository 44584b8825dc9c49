/*
 * Wraps a list reply with its success flag, message and scans.
 */
package it.lordetia.echovisual

data class QrScansResponse(
    val success: Boolean = false,
    val message: String = "",
    val scans: List<QrScanRecord> = emptyList()
)
