/*
 * Offer item read from JSON; Gson maps the snake_case keys to camelCase fields through
 * SerializedName.
 */
package it.lordetia.echovisual

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, and the optional text and image fields are nullable, so readers must
 * handle null.
 */
data class Offer(
    val id: Int = 0,
    val title: String = "",
    val description: String? = null,
    val image: String? = null,

    @SerializedName("image_url")
    val imageUrl: String? = null,

    @SerializedName("image_square_url")
    val imageSquareUrl: String? = null,

    @SerializedName("image_rect_url")
    val imageRectUrl: String? = null,

    @SerializedName("promo_code")
    val promoCode: String? = null,

    @SerializedName("valid_from")
    val validFrom: String? = null,

    @SerializedName("valid_to")
    val validTo: String? = null,

    val expired: Boolean = false
)
