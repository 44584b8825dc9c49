/*
 * Offer list reply; defaults to unsuccessful with an empty list.
 */
package it.lordetia.echovisual

data class OffersResponse(
    val success: Boolean = false,
    val offers: List<Offer> = emptyList()
)
