/*
 * Retrofit endpoint that fetches the offer list in a coroutine.
 */
package it.lordetia.echovisual

import retrofit2.http.GET

interface OffersApi {

    @GET("api/offers.php")
    suspend fun getOffers(): OffersResponse
}
