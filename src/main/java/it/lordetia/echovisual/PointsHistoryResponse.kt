/*
 * Reply carrying a points history list, which defaults to empty.
 */
package it.lordetia.echovisual

data class PointsHistoryResponse(
    val success: Boolean = false,
    val message: String = "",
    val history: List<PointsHistoryItem> = emptyList()
)
