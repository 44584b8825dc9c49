/*
 * Reply holding user points; every field defaults to false or empty.
 */
package it.lordetia.echovisual

data class AllUsersPointsResponse(
    val success: Boolean = false,
    val message: String = "",
    val users: List<PointsUserItem> = emptyList()
)
