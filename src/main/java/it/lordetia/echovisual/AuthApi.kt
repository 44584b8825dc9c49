/*
 * Retrofit endpoints for login and registration; both post email and password as form fields and
 * return an AuthResponse.
 */
package it.lordetia.echovisual

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AuthApi {

    @FormUrlEncoded
    @POST("api/login.php")
    suspend fun login(
        @Field("email") email: String,
        @Field("password") password: String
    ): AuthResponse

    /**
     * Same fields and reply type as login.
     */
    @FormUrlEncoded
    @POST("api/register.php")
    suspend fun register(
        @Field("email") email: String,
        @Field("password") password: String
    ): AuthResponse
}
