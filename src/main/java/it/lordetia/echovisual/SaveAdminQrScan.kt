/*
 * Sends one scanned QR to the admin scans endpoint with the acting user's id, the stored token,
 * the raw text and the parsed record fields, and returns the response; exceptions reach the
 * caller.
 */
package it.lordetia.echovisual

suspend fun saveAdminQrScan(
    user: AppUser,
    qrTokenForDatabase: String,
    value: String,
    parsedRecord: QrScanRecord,
): SaveQrScanResponse {
    return retrofit().create(AdminScansApi::class.java).saveQrScan(
        adminId = user.id,
        qrToken = qrTokenForDatabase,
        qrText = value,
        scannedUserId = parsedRecord.userId,
        scannedEmail = parsedRecord.email,
        usageDate = parsedRecord.usageDate,
        activationDate = parsedRecord.activationDate,
        expiryDate = parsedRecord.expiryDate,
    )
}
