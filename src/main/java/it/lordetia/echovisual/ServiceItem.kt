/*
 * Describes one offered service as parsed from JSON, mapping snake_case keys onto Kotlin
 * properties.
 */
package it.lordetia.echovisual

import com.google.gson.annotations.SerializedName

/**
 * Absent keys get these defaults, such as 60 minutes, but an explicit JSON null still overrides a
 * nullable field's default.
 */
data class ServiceItem(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    @SerializedName("image_url")
    val imageUrl: String? = null,
    @SerializedName("duration_minutes")
    val durationMinutes: Int = 60,
    val price: Double = 0.0,
    @SerializedName("price_label")
    val priceLabel: String? = "Prezzo l'ora",
    @SerializedName("external_url")
    val externalUrl: String? = null,
    val badge: String? = null
)
