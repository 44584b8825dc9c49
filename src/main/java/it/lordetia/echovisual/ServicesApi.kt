/*
 * Declares a Retrofit endpoint that fetches the service list.
 */
package it.lordetia.echovisual

import retrofit2.http.GET

interface ServicesApi {
    /**
     * The relative path resolves against Retrofit's base URL; calls need a coroutine.
     */
    @GET("api/services.php")
    suspend fun getServices(): ServicesResponse
}
