/*
 * A reward definition; Gson fills pointsRequired from the JSON key points_required.
 */
package it.lordetia.echovisual

import com.google.gson.annotations.SerializedName

data class PointsRewardItem(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    @SerializedName("points_required")
    val pointsRequired: Int = 0
)
