/*
 * Balance reply in which each field has a default: not successful, empty message, zero points.
 */
package it.lordetia.echovisual

data class UserPointsResponse(
    val success: Boolean = false,
    val message: String = "",
    val pointsBalance: Int = 0
)
