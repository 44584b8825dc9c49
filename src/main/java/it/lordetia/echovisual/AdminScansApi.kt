/*
 * Declares Retrofit endpoints for recording, listing, revoking and regenerating QR scans; every
 * call is a suspend function, so callers run it in a coroutine and get the parsed reply.
 */
package it.lordetia.echovisual

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface AdminScansApi {

    /**
     * Sends its arguments as form-encoded fields under the names given in each annotation.
     */
    @FormUrlEncoded
    @POST("api/save_qr_scan.php")
    suspend fun saveQrScan(
        @Field("admin_id") adminId: Int,
        @Field("qr_token") qrToken: String,
        @Field("qr_text") qrText: String,
        @Field("scanned_user_id") scannedUserId: String,
        @Field("scanned_email") scannedEmail: String,
        @Field("usage_date") usageDate: String,
        @Field("activation_date") activationDate: String,
        @Field("expiry_date") expiryDate: String
    ): SaveQrScanResponse

    @GET("api/get_qr_scans.php")
    suspend fun getQrScans(): QrScansResponse

    @FormUrlEncoded
    @POST("api/revoke_qr_scan.php")
    suspend fun revokeQrScan(
        @Field("admin_id") adminId: Int,
        @Field("qr_token") qrToken: String
    ): RevokeQrScanResponse

    /**
     * Parsed into the same response type as revoke, so both replies share its fields.
     */
    @FormUrlEncoded
    @POST("api/regenerate_qr_scan.php")
    suspend fun regenerateQrScan(
        @Field("admin_id") adminId: Int,
        @Field("qr_token") qrToken: String
    ): RevokeQrScanResponse
}
