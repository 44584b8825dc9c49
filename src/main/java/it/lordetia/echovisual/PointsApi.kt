/*
 * Declares the Retrofit endpoints for reading and changing user points; each is a suspend
 * function, so callers must run it inside a coroutine. The paths have no leading slash, so they
 * resolve against the Retrofit base URL.
 */
package it.lordetia.echovisual

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface PointsApi {
    @GET("api/get_all_users_points.php")
    suspend fun getAllUsersPoints(): AllUsersPointsResponse

    @FormUrlEncoded
    @POST("api/get_user_points.php")
    suspend fun getUserPoints(
        @Field("user_id") userId: Int
    ): UserPointsResponse

    @FormUrlEncoded
    @POST("api/get_points_history.php")
    suspend fun getPointsHistory(
        @Field("user_id") userId: Int
    ): PointsHistoryResponse

    @FormUrlEncoded
    @POST("api/admin_add_points.php")
    suspend fun adminAddPoints(
        @Field("admin_id") adminId: Int,
        @Field("user_id") userId: Int,
        @Field("points") points: Int,
        @Field("reason") reason: String
    ): PointsActionResponse

    /**
     * Identifies the user by the scanned QR token rather than by a user id; the reply reports
     * pointsDeducted.
     */
    @FormUrlEncoded
    @POST("api/deduct_points_on_scan.php")
    suspend fun deductPointsOnScan(
        @Field("admin_id") adminId: Int,
        @Field("qr_token") qrToken: String,
        @Field("points") points: Int
    ): PointsActionResponse

    @GET("api/get_points_rewards.php")
    suspend fun getPointsRewards(): PointsRewardsResponse
}
