/*
 * Reply to an admin adding points or a scan deducting them; every field has a default value.
 */
package it.lordetia.echovisual

data class PointsActionResponse(
    val success: Boolean = false,
    val message: String = "",
    val userId: Int = 0,
    val email: String = "",
    val pointsAdded: Int = 0,
    val pointsDeducted: Int = 0,
    val pointsBalance: Int = 0,
    val qrToken: String = ""
)
