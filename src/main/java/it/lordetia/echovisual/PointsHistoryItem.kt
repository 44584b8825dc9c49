/*
 * One points log entry; adminId is nullable, so an entry may carry no admin.
 */
package it.lordetia.echovisual

data class PointsHistoryItem(
    val id: Int = 0,
    val userId: Int = 0,
    val adminId: Int? = null,
    val pointsDelta: Int = 0,
    val actionType: String = "",
    val reason: String = "",
    val qrToken: String = "",
    val createdAt: String = ""
)
