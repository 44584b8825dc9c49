/*
 * One user's email and points balance, keyed by user id.
 */
package it.lordetia.echovisual

data class PointsUserItem(
    val userId: Int = 0,
    val email: String = "",
    val pointsBalance: Int = 0
)
